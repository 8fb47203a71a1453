/*
 * Holds all idea and highlight state for one open book. That state covers an uploader for local
 * ideas, loaders for percent-based and paragraph ideas, highlight indexes, and an IdeaCache for
 * per-chapter counts. Saves and deletes of public ideas with a remark adjust the loaders'
 * in-memory counts through syncRemote. Chapter loads queue count caching around the current
 * chapter. release flushes counts, queues the cache worker's shutdown and nulls every field. After
 * it, most methods would hit null fields, so it must be the last call.
 */
package zalverel.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import zalverel.idea2.HighLightManager;
import zalverel.idea2.HighLightManager2;
import zalverel.idea2.IdeaItem;
import zalverel.idea2.OldHighLightManager;
import zalverel.idea2.PercentIdeaIndex;
import zalverel.cloud.CloudBookUtils;

import java.util.ArrayList;
import java.util.TreeSet;

public class IdeaManager {
	public static final String TAG = "IdeaManager";
	public IdeaUploader localIdeas;
	public BookItem book;
	public PercentIdeaLoader percentIdeas;
	public ParagraphRemarkLoader paragraphIdeas;
	public HighLightManager highlightIndex;
	public OldHighLightManager highlightStore;
	public PercentIdeaIndex percentIdeaStore;
	
	/**
	 * Both sets are passed by reference into the loaders' constructors: highlightUniques to the
	 * paragraph loader and ideaUniques to the percent loader. Changes here are therefore seen
	 * there.
	 */
	public TreeSet<String> highlightUniques = new TreeSet<String>();
	public TreeSet<String> ideaUniques = new TreeSet<String>();
	
	public IdeaCache cache;
	
	/**
	 * setCounter and setHighLightManager need their stores built first. Creating the IdeaCache starts
	 * its worker thread.
	 */
	public IdeaManager(BookItem book){
		this.book = book;
		localIdeas = new IdeaUploader( this.book);
		highlightIndex=new HighLightManager( book);
		percentIdeaStore = new PercentIdeaIndex(book);
		highlightStore = new OldHighLightManager( book);
		percentIdeas = new PercentIdeaLoader( book, ideaUniques);
		percentIdeas.setCounter( percentIdeaStore);
		paragraphIdeas = new ParagraphRemarkLoader( book, highlightUniques);
		paragraphIdeas.setHighLightManager( highlightIndex);
		
		cache = new IdeaCache(this.book);
	}
	
	public BookHighLight getHighlightById(long id){
		// Null-checked because release sets these fields to null.
		return highlightIndex==null? null:highlightIndex.findHighLight(id);
	}
	public BookHighLight getHighlightByKey(long key){
		return highlightStore==null? null:highlightStore.getHighLight(key);
	}
	/**
	 * Removes h from highlightIndex and records its unique key in highlightUniques, the reverse of
	 * what updateHighlight does.
	 */
	public void addHighlight( BookHighLight h){ 
		highlightIndex.removeHighLight( h);
		highlightUniques.add( h.unique);
	}
	public void refreshHighlight( BookHighLight h){ updateHighlight( h);}
	public void updateHighlight( BookHighLight h){
		if(h==null)return;
		// A missing key is built from the book fingerprint and the start and end positions.
		// loadIdeas builds keys the same way, so entries in highlightUniques match.
		if(TextUtils.isEmpty( h.unique)){
			String bookKey =CloudBookUtils.computeBookFingerprint(book);
			String key = CloudBookUtils.buildKey(bookKey, h.positionS, h.positionE);
			h.unique=key;
		}
		highlightIndex.addHighLight( h);
		highlightUniques.remove( h.unique);
	}
	/**
	 * Takes the end before the start and passes them to the loader as start, then end.
	 */
	public int countPercentIdeas( int chapterId, double endPercent, double startPercent) {
		return percentIdeas != null ? percentIdeas.getIdeaCount(chapterId, startPercent, endPercent) : 0;
	}
	public void addPercentIdea( PercentIdeaBean percentIdeaBean) {
		percentIdeaStore.add(percentIdeaBean);
	}
	public void removePercentIdea( PercentIdeaBean percentIdeaBean) {
		percentIdeaStore.remove(percentIdeaBean);
	}
	public void updatePercentIdea( PercentIdeaBean percentIdeaBean, int type) {
		percentIdeaStore.update( percentIdeaBean, type);
	}
	
	public int getParagraphIdeaCount(int chapterId, double posItem, BookHighLight centerIdea) {
		return paragraphIdeas!=null? paragraphIdeas.getIdeaCount(chapterId, posItem, centerIdea): 0;
	}

	// 为百分比想法和段落想法分别排队加载该章节附近的计数缓存
	public void queueLoadIdeas(int index, IdeaIdsCallback callback) {
		// Both tasks go to the same FIFO worker. Only the paragraph task notifies, so the callback
		// fires at most once per call, and only if that task was actually queued.
		cache.queueLoad( percentIdeas.getIdeaCache(), index, true, callback, false);
		cache.queueLoad( paragraphIdeas.getIdeaCache(), index, false, callback, true);
	}
	public void loadIdeas(ArrayList<LocalIdeaBean> list) {
		// Only the index and percent store are cleared. The unique-key sets keep their earlier
		// entries.
		highlightIndex.clear();
		percentIdeaStore.clear();
		for(int i = 0; i < list.size(); ++i){
			LocalIdeaBean idea = list.get(i);
			if(idea instanceof BookHighLight){
				String bookKey =CloudBookUtils.computeBookFingerprint(book);
				String key = CloudBookUtils.buildKey(bookKey, idea.positionS, idea.positionE);
				highlightUniques.add( key);
			}else{
				ideaUniques.add( idea.unique);
			}
			// Each public idea with a remark adds to the loaders' counts, with false as the remove
			// flag.
			if( !idea.isPrivate() && !TextUtils.isEmpty(idea.remark)){
				syncRemote(idea, false);
			}
		}
	}
	public ArrayList<IdeaItem> getPercentIdeas(int chapterId, double endPercent, double startPercent) {
		return percentIdeas.getLocalAndRemoteIdeas(chapterId, startPercent, endPercent);
	}
	
	public ArrayList<IdeaItem> getParagraphIdeas(int chapterId, double posItem, BookHighLight centerIdea) {
		return paragraphIdeas.getLocalAndRemoteIdeas(chapterId, posItem, centerIdea);
	}
	
	public void refreshIdeas( int chapterId, IdeaIdsCallback callback) {
		percentIdeas.loadIdeas(chapterId, callback);
		paragraphIdeas.loadIdeas( chapterId, callback);
		// Loads each loader's ideas for the chapter, then queues count caching around it.
		queueLoadIdeas( chapterId, callback);
	}

	public boolean hasIdea( int chapterId, int offset) {
		// The int offset is widened to double, the key type used for paragraph positions.
		HighLightManager2 highlightList = highlightIndex == null ? null : highlightIndex.getParagraphHighLights( chapterId, (double) offset);
		return highlightList != null && highlightList.countIdeas() > 0;
	}
	public String getIdeaText(int chapterId, double posItem) {
		HighLightManager2 highlightList = highlightIndex.getParagraphHighLights( chapterId, posItem);
		return highlightList == null ? null : highlightList.getRemarks();
	}
	public void saveParagraphIdea(int chapterId, double posItem, BookHighLight centerIdea, int startIndex, int endIndex, String content, PercentIdeasCallback callback) {
		paragraphIdeas.fetchIdeas(chapterId, posItem, centerIdea, startIndex, endIndex, content, callback);
	}
	public void switchIdeaMode( boolean selectedMode) {
		// True cancels the percent loader's current request. False cancels the paragraph loader's
		// page request.
		if(selectedMode){
			percentIdeas.cancelCurrentRequest();
		}else{
			paragraphIdeas.cancelPageRequest();
		}
	}
	
	public void savePercentIdea(int chapterId, double endPercent, double startPercent, int startIndex, int endIndex, String content, PercentIdeasCallback callback) {
		percentIdeas.fetchIdeas(chapterId, startPercent, endPercent, startIndex, endIndex, content, callback);
	}
	
	public int getIdeaCount(int chapterId, double posItem) {
		HighLightManager2 list = highlightIndex.getParagraphHighLights(chapterId, posItem);
		return list == null ? 0 : list.getPrivacyState();

	}
	public interface PercentIdeasCallback{
		public void onResult( boolean success, ArrayList<IdeaItem> result, int chapter, int total, boolean hasMore);
	}
	public interface IdeaIdsCallback{
		public void onResult( boolean success, ArrayList<Integer> chapterIds);
	}

	public void release(int index) {
		// With chapter -1, every chapter above 0 is taken out of both caches and queued for
		// saving. No callback is passed. The release task is queued after these saves, so the
		// writes finish before rows are deleted and the worker ends.
		queueLoadIdeas(IdeaCache.allChapters, null);
		cache.queueRelease( index);
		percentIdeas.release();
		paragraphIdeas.release();
		this.book = null;
		localIdeas = null;
		percentIdeas = null;
		paragraphIdeas = null;
		highlightIndex = null;
		highlightStore = null;
		percentIdeaStore = null;
		highlightUniques = null; 
		ideaUniques = null;
		cache=null;
	}
	public void reset() {
		// Reloads the highlight index, the percent idea index and the old highlight store. This
		// needs the fields that release nulls.
		highlightIndex.loadHighLights();
		
		percentIdeaStore.loadIndex();
		
		highlightStore.loadOldHighLights();
	}
	
	public void uploadSave( LocalIdeaBean h, boolean uploaded,  IdeaUploader.UploadCallback callback){ 
		if(h==null)return; 
		if(!uploaded && !h.isPrivate() && !TextUtils.isEmpty( h.remark)){
			// Passes true as the remove flag. loadIdeas and uploadDelete pass false.
			syncRemote( h, true);
		}
		if(h instanceof BookHighLight){
			BookHighLight highlight = (BookHighLight) h;
			updateHighlight( highlight);
			// A highlight with no attached idea, or one in chapter 0, stops after the index update
			// and is not backed up.
			if(highlight.mIdea==null || highlight.mIdea.chapterId==0) return;
		}
		localIdeas.backupIdea( h, callback);
	}
	public void uploadDelete( LocalIdeaBean h, boolean uploaded, IdeaUploader.UploadCallback localCallback){ 
		if(h==null)return;
		LOG.I(TAG,"uploadDel "+h.getRemark());
		// Unlike uploadSave, this does not check isPrivate before adjusting counts.
		if(!uploaded && !TextUtils.isEmpty(h.remark)){
			syncRemote( h, false);
		}
		localIdeas.deleteIdea( h, localCallback);
	}
	public void syncRemote( LocalIdeaBean h, boolean remove) {
		if(h!=null){
			if(h.isPercent()){
				// Percent ideas have their group id truncated to int. Paragraph ideas pass the
				// group id unchanged.
				percentIdeas.getIdeaCache().updateCount(h.getChapterId(), (int)h.getGroupId(), remove);
			}else{
				paragraphIdeas.getIdeaCache().updateCount(h.getChapterId(), h.getGroupId(), remove);
			}
		}
	}

}
