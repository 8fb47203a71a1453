package com.torbedor.iReader.knowledge.bean;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The knowledge entities found in one chapter of a book, as stored: entity is a JSON array of
 * the entity names, time when it was stored (ms, as text).
 */
public class KnowledgeDbBean {

    public int bookId;
    public int chapterIndex;
    public String entity;
    public String time;

    public List<String> getEntityList() {
        List<String> list = new ArrayList<>();
        if (entity == null || entity.length() == 0) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(entity);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return list;
    }
}
