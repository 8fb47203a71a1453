package zalverel.listener;

import android.view.View;

import com.torbedor.iReader.View.box.Aliquot;

/**
 * Told when one of the aliquot buttons of a Line_Aliquots row is clicked, with the Aliquot the
 * button stands for.
 */
public interface SingleDownloadTask {

    void onItemClick(View view, Aliquot aliquot);
}
