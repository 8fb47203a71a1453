package com.torbedor.app.view.block;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A block holding other blocks: its view is a ViewGroup, and the views of the children added to
 * it are created inside it (in the order added). The page's lifecycle is passed on to the
 * children after the group itself.
 */
public abstract class BlockGroup extends Block {

    private final List<Block> mChildren = new ArrayList<>();

    /** Adds a child; if the group's view exists the child's view is created at once. */
    public BlockGroup addBlock(Block child) {
        if (child == null || mChildren.contains(child)) {
            return this;
        }
        mChildren.add(child);
        if (getView() instanceof ViewGroup && getMBlockManager() != null) {
            getMBlockManager().createBlockView(child, (ViewGroup) getView());
        }
        return this;
    }

    public void removeBlock(Block child) {
        if (child != null && mChildren.remove(child)) {
            View view = child.getView();
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            child.onDestroyView();
        }
    }

    public List<Block> getBlocks() {
        return new ArrayList<>(mChildren);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        if (getView() instanceof ViewGroup && getMBlockManager() != null) {
            for (Block child : new ArrayList<>(mChildren)) {
                if (child.getView() == null) {
                    getMBlockManager().createBlockView(child, (ViewGroup) getView());
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (Block child : getBlocks()) child.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        for (Block child : getBlocks()) child.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Block child : getBlocks()) child.onResume();
    }

    @Override
    public void onPause() {
        for (Block child : getBlocks()) child.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        for (Block child : getBlocks()) child.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        for (Block child : getBlocks()) child.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        for (Block child : getBlocks()) child.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Block child : getBlocks()) child.onActivityResult(requestCode, resultCode, data);
    }
}
