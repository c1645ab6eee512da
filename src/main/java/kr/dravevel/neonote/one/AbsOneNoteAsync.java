/*
 * Runs OneNote sync work on a background AsyncTask against the Microsoft Graph v1.0 OneNote
 * endpoints. It finds or creates a notebook named NeoNotes, lists and creates sections inside it,
 * and creates, replaces or deletes pages whose bodies are multipart HTML plus InkML built from
 * locally stored strokes. Every request goes through connect, which opens a new HttpsURLConnection
 * into the shared mUrlConnection field, so each caller reads the returned ResponseData stream and
 * then disconnects that same field before the next request. The notebook id lives in the
 * OneNoteCtrl singleton, so checkRootFolder has to succeed before the section and page calls build
 * their URLs. Successful results are written through NoteStore, linking local notes and pages to
 * their server ids and modification times.
 */
package kr.dravevel.neonote.one;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.onedrive.sdk.concurrency.SimpleWaiter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.InkMlUtil;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract task with no parameters, progress or result; subclasses supply doInBackground and call
 * the helpers below from it, because every helper makes blocking network calls.
 */
public abstract class AbsOneNoteAsync extends AsyncTask<Void, Void, Void> {
    
    
    private static final boolean UPDATE_PLAN_NEW_PAGE = false;
    
    /**
     * Base of every request URL; each method appends a /me/onenote path to it.
     */
    public static final String ONENOTE_API = "https://graph.microsoft.com/v1.0";
    
	public Context mContext = null;
	/**
	 * Replaced by each connect call and disconnected by the caller in its finally block, so one
	 * instance can carry only one request at a time.
	 */
	public HttpsURLConnection mUrlConnection;
	/**
	 * Used by connect only while a request body is being written; it is closed right after the
	 * write.
	 */
	public OutputStream mOutputStream = null;
	/**
	 * A part boundary line is this prefix plus the boundary string; the closing line adds the
	 * prefix again after the boundary.
	 */
	private final String DELIMITER = "--";
	/**
	 * Headers and template for the two multipart parts built by makePageContent: the HTML part
	 * named Presentation carries the page title, and the InkML part carries the strokes.
	 */
	private final String HTML_HEADER_2 = "Content-Type: text/html";
	private final String HTML_HEADER_1 = "Content-Disposition: form-data; name=Presentation";
	/**
	 * The %s is filled with the page title, so the HTML part holds only a head and title.
	 */
	private final String HTML_DATA = "<html><head><title>%s</title></head></html>";
	private final String INKML_HEADER_2 = "Content-Type: application/inkml+xml";
	private final String INKML_HEADER_1 = "Content-Disposition: form-data; name=Presentation-onenote-inkml";

	/**
	 * Appended to every page title, giving for example "Page 3 (DO NOT MODIFY)" for page number 3.
	 */
	private final String PAGE_TITLE_DO_NOT_MODIFY = " (DO NOT MODIFY)";
	/**
	 * Written by the silent-login callbacks and read by connect after waitForSignal returns, to
	 * decide whether to retry the request after a 401.
	 */
	private boolean backgroundLoginSuccess = false;
	/**
	 * True from onPreExecute until onPostExecute, and reported by isAlive.
	 */
	public boolean alive = false;
	
	public AbsOneNoteAsync(Context context)
	{
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		alive = true;
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		alive = false;
	}
	
	/**
	 * NeoNotes 노트북을 찾고, 없으면 만들어서 mRootFolderId에 저장함
	 * @return 성공 여부
	 */
	public boolean checkRootFolder() {
	
		// An empty id in OneNoteCtrl means the notebook has not been resolved yet; once it is set,
		// the method returns true without any request.
		if(OneNoteCtrl.getInstance().mRootFolderId.equals(""))
		{
			// find NeoNotes RootFolder
			try{
				// Lists the user's notebooks and looks for one whose displayName is exactly
				// NeoNotes inside the "value" array of the response.
				ResponseData responseData = connect(ONENOTE_API + "/me/onenote/notebooks", "GET", null);
				// connect returns null when the connection failed, the server answered 400, or the
				// silent re-login after a 401 failed.
				if(responseData == null)
					return false;
				
				int responseCode = responseData.responseCode;
				NLog.d("OneNoteAsync responseCode :"+responseCode);
				 
				if(responseCode == HttpsURLConnection.HTTP_CREATED || responseCode == HttpsURLConnection.HTTP_OK) {
					if(findRootFolder(responseData.is, true) == true)
						return true;	
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				
			} finally {
				// Runs even after the early returns above, closing the connection that connect
				// stored in mUrlConnection.
				mUrlConnection.disconnect();
			}
			
			//create NeoNotes RootFolder
			if(OneNoteCtrl.getInstance().mRootFolderId.equals(""))
			{
				try{
					//make request data
					JSONObject rootFolder = new JSONObject();
					// The create request body is the JSON object {"displayName":"NeoNotes"}.
					rootFolder.put("displayName", "NeoNotes");
					
					ResponseData responseData;
		
					responseData = connect(ONENOTE_API + "/me/onenote/notebooks", "POST", rootFolder.toString().getBytes());
					if(responseData == null)
						return false;
					
					int responseCode = responseData.responseCode;
					NLog.d("OneNoteAsync create NeoNotes responseCode :"+responseCode);
						 
					if(responseCode == HttpsURLConnection.HTTP_CREATED || responseCode == HttpsURLConnection.HTTP_OK) {
						// The create response is a single notebook object rather than a list, so
						// isValue is false; find still checks that its displayName equals
						// NeoNotes.
						if(findRootFolder(responseData.is, false) == true)
							return true;
					}
					
				} catch(Exception e) {
					e.printStackTrace();

				} finally {
					mUrlConnection.disconnect();
				}
				
				return false;
			}
			else
				return true;
				
		} else {
			return true;
		}
	}
	
	/**
	 * isValue picks how the body is read: true for a list response with a "value" array, false for
	 * a single object. The id of the match is stored as the root notebook id.
	 */
	public boolean findRootFolder(InputStream is, boolean isValue)
	{
		OneNoteSeverInfo onenoteSeverInfo = find(is, "NeoNotes",isValue);
		if(onenoteSeverInfo == null)
			return false;
		
		if(onenoteSeverInfo.id == null)
			return false;
			
		OneNoteCtrl.getInstance().mRootFolderId = onenoteSeverInfo.id;
		return true;
	}
	
	/**
	 * Reads the whole stream into a string, parses it as JSON and returns the id and times of the
	 * match, or null. In list mode the first entry whose displayName equals name wins. In single
	 * mode the object itself is returned, after a name check unless name is null. Any exception,
	 * such as a missing key, prints its trace and yields null.
	 */
	public OneNoteSeverInfo find(InputStream is, String name, boolean isValue)
	{
        BufferedReader reader;
        InputStreamReader isr;
        try
        {
        	try{
        		OneNoteSeverInfo onenoteSeverInfo = null;
        		
	    		isr = new InputStreamReader(is);
	        	reader = new BufferedReader(isr);
	        	String line = "";
	        	String responseBody = "";
	        	// Lines are rejoined with the platform separator; the parser treats it as
	        	// whitespace, so the JSON text parses as sent.
	        	String lineSep = System.getProperty("line.separator");
	        	StringBuffer sb = new StringBuffer();
	        			
	        	while((line = reader.readLine()) != null) {
	        		sb.append(line).append(lineSep);
	        	}
	        	
	    		responseBody = sb.toString();
	    		
	    		JSONObject jsonObject = new JSONObject(responseBody);
	    		NLog.d("OneNoteAsync find: responseBody->"+responseBody);
	    		
				if(isValue == true)
				{
					JSONArray jsonArray = jsonObject.getJSONArray("value");
		
					if(jsonArray.length() > 0)
					{
						JSONObject bodyObject;
						for (int i=0; i<jsonArray.length(); i++) {
							bodyObject = (JSONObject) jsonArray.get(i);
							String find_name = (String) bodyObject.get("displayName");
							String uid = (String) bodyObject.get("id");
							
							NLog.d("OneNoteAsync: displayName="+find_name+",id="+uid);
							
							// The match is exact and case-sensitive; later entries with the same
							// name are ignored because of the break below.
							if(find_name.equals(name)) {
								String lastModifiedDateTime = (String) bodyObject.get("lastModifiedDateTime");
								// changeDate turns the server's ISO time into the yyyy-MM-dd
								// HH:mm:ss form that the formatter below expects.
								String createdDateTime = changeDate((String) bodyObject.get("createdDateTime"));
								String modifiedDateTime = changeDate(lastModifiedDateTime);
								NLog.d("OneNoteAsync: createdDateTime="+createdDateTime+",lastModifiedDateTime="+modifiedDateTime);
								
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								// changeDate drops any zone suffix, so setting UTC makes the
								// parsed epoch millis treat the remaining wall-clock time as UTC
								// rather than as device local time.
								formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
								Date date = null;
								Date modifiedDate = null;
								try {
									date = (Date)formatter.parse(createdDateTime);
									modifiedDate = (Date)formatter.parse(modifiedDateTime);
								}
								catch(Exception e ){
								}
								// In list mode a parse failure leaves the time at 0 instead of
								// failing the whole lookup.
								long createTime = date == null ? 0 : date.getTime();
								long modifiedTime = modifiedDate == null ? 0 : modifiedDate.getTime();
								onenoteSeverInfo = new OneNoteSeverInfo(uid, createTime, modifiedTime);
								break;
							}
						}
					}
				}else{
					String uid = (String) jsonObject.get("id");
					String lastModifiedDateTime = (String) jsonObject.get("lastModifiedDateTime");
					String createdDateTime = changeDate((String) jsonObject.get("createdDateTime"));
					String modifiedDateTime = changeDate(lastModifiedDateTime);
					
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			        // Unlike list mode, a parse failure here throws to the outer catch, so find
			        // returns null.
			        Date date = (Date)formatter.parse(createdDateTime);
			        Date modifiedDate = (Date)formatter.parse(modifiedDateTime);
			        
			        onenoteSeverInfo = new OneNoteSeverInfo(uid, date.getTime(), modifiedDate.getTime());
					
			        // A null name accepts whatever object came back; makePage relies on this.
			        if(name != null) {
			        	String find_name = (String) jsonObject.get("displayName");
				        NLog.d("OneNoteAsync: displayName="+find_name+",id="+uid);
				        if(find_name.equals(name)) {
				        	return onenoteSeverInfo;
				        }
				        return null;
			        }
			        else
			        	return onenoteSeverInfo;
				}
				
				return onenoteSeverInfo;
	    	}
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
		    finally {
		    	// The stream is closed even on error, but the caller still has to disconnect
		    	// mUrlConnection itself.
		    	if(is != null){
					try{
					is.close();
		    		}catch (Exception e) {
		    		}
				}
		    }
		}
		finally {
		}
        
        return null;
	}
	
	private int updateList(InputStream is, ArrayList<OneNoteSeverInfo> onenoteSeverInfoList)
	{
        int ret = 0;
        BufferedReader reader;
        InputStreamReader isr;
        try
        {
        	try{
        		
	    		isr = new InputStreamReader(is);
	        	reader = new BufferedReader(isr);
	        	String line = "";
	        	String responseBody = "";
	        	String lineSep = System.getProperty("line.separator");
	        	StringBuffer sb = new StringBuffer();
	        			
	        	while((line = reader.readLine()) != null) {
	        		sb.append(line).append(lineSep);
	        	}
	        	
	    		responseBody = sb.toString();
	    		
	    		JSONObject jsonObject = new JSONObject(responseBody);
	    		JSONArray jsonArray = jsonObject.getJSONArray("value");
	    		// getInt throws when the key is absent, so the request has to ask for $count=true
	    		// or nothing is added.
	    		int totalCount = jsonObject.getInt("@odata.count");
	    		
	    		NLog.d("OneNoteAsync find: responseBody->" + responseBody);
	    		if (jsonArray.length() > 0) {
		    		// ret is set only when this page of results is non-empty, so an empty page
		    		// returns 0 and ends the paging loop.
		    		ret = totalCount;
		    		
		    		JSONObject bodyObject;
		    		for (int i=0; i<jsonArray.length(); i++) {
		    			bodyObject = (JSONObject) jsonArray.get(i);

		    			String uid = (String) bodyObject.get("id");
		    			String lastModifiedDateTime = (String) bodyObject.get("lastModifiedDateTime");
		    			String createdDateTime = changeDate((String) bodyObject.get("createdDateTime"));
		    			String modifiedDateTime = changeDate(lastModifiedDateTime);
		    			
		    			// Same conversion as in find, but a parse failure here ends the loop
		    			// through the catch.
		    			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				        Date date = (Date)formatter.parse(createdDateTime);
				        Date modifiedDate = (Date)formatter.parse(modifiedDateTime);
						
				        onenoteSeverInfoList.add(new OneNoteSeverInfo(uid, date.getTime(), modifiedDate.getTime()));
				        NLog.d("OneNoteAsync: id="+uid+",createdDateTime="+date+",T="+date.getTime()+
				        		",lastModifiedDateTime="+modifiedDate+",T="+modifiedDate.getTime());
		     		}
	    		}
	    	}
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
		    finally {
		    	if(is != null){
					try{
					is.close();
		    		}catch (Exception e) {
		    		}
				}
		    }
		}
		finally {
		}
        
        return ret;
	}
	
	
	/**
	 * Builds an id to displayName map from the "value" array. A repeated id keeps the last name,
	 * while different ids may share a name. An empty map comes back on error or on an empty list.
	 */
	private HashMap<String, String> getIdNameMap(InputStream is)
	{
        BufferedReader reader;
        InputStreamReader isr;
        HashMap<String, String> idNameMap = new HashMap<String, String>();
        try
        {
        	try{
        		
	    		isr = new InputStreamReader(is);
	        	reader = new BufferedReader(isr);
	        	String line = "";
	        	String responseBody = "";
	        	String lineSep = System.getProperty("line.separator");
	        	StringBuffer sb = new StringBuffer();
	        			
	        	while((line = reader.readLine()) != null) {
	        		sb.append(line).append(lineSep);
	        	}
	        	
	    		responseBody = sb.toString();
	    		
	    		JSONObject jsonObject = new JSONObject(responseBody);
	    		JSONArray jsonArray = jsonObject.getJSONArray("value");
	    		
	    		NLog.d("OneNoteAsync find: responseBody->"+responseBody);

	    		if (jsonArray.length() > 0) {
		    		JSONObject bodyObject;
		    		for (int i=0; i<jsonArray.length(); i++) {
		    			bodyObject = (JSONObject) jsonArray.get(i);
		    			String find_name = (String) bodyObject.get("displayName");
		    			String uid = (String) bodyObject.get("id");
		    			NLog.d("OneNoteAsync: displayName="+find_name+",id="+uid);
		    			idNameMap.put(uid, find_name);
		     		}
	    		}
	    	}
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
		    finally {
		    	if(is != null){
					try{
					is.close();
		    		}catch (Exception e) {
		    		}
				}
		    }
		}
		finally {
		}
        
        return idNameMap;
	}
	
	/**
	 * Lists the sections of the root notebook and returns either their names (isSectionName true)
	 * or their ids. It returns null when connect returned null and an empty list on any other
	 * status. The order follows the HashMap, not the server's order.
	 */
	public ArrayList<String> getSectionList(boolean isSectionName)
	{
		ArrayList<String> sectionList = new ArrayList<String>();
		NLog.d("OneNoteAsync getSectionList");
		try{
			// Depends on checkRootFolder having already stored the notebook id.
			String url = ONENOTE_API + "/me/onenote/notebooks/"+OneNoteCtrl.getInstance().mRootFolderId+"/sections";
			ResponseData responseData = connect(url, "GET", null);

			if(responseData == null)
				return null;

			if(responseData.responseCode == HttpsURLConnection.HTTP_CREATED || responseData.responseCode == HttpsURLConnection.HTTP_OK) {
				HashMap<String, String> sectionIdNameMap = getIdNameMap(responseData.is);
				if(isSectionName)
					sectionList.addAll(sectionIdNameMap.values());
				else
					sectionList.addAll(sectionIdNameMap.keySet());
			}
		} finally {
			mUrlConnection.disconnect();
		}
		
		return sectionList;
	}
	
	/**
	 * Same request as getSectionList but returns the full id to name map. It returns null when
	 * connect returned null and an empty map on other statuses.
	 */
	public HashMap<String, String> getSectionMap()
	{
		HashMap<String, String> sectionIdNameMap = new HashMap<String, String>();
		NLog.d("OneNoteAsync getSectionMap");
		try{
			String url = ONENOTE_API + "/me/onenote/notebooks/"+OneNoteCtrl.getInstance().mRootFolderId+"/sections";
			
			ResponseData responseData = connect(url, "GET", null);
			
			if(responseData == null)
				return null;

			if(responseData.responseCode == HttpsURLConnection.HTTP_CREATED || responseData.responseCode == HttpsURLConnection.HTTP_OK) {
				sectionIdNameMap = getIdNameMap(responseData.is);
			}
		} finally {
			mUrlConnection.disconnect();
		}
		
		return sectionIdNameMap;
	}
	
	
	/**
	 * Ensures the local note has a matching section. If its stored section id is among the
	 * server's ids, the section is renamed only when the server name differs from the local title.
	 * Otherwise a new section is created. Both paths hand all current section names to
	 * CommonUtils.autoRenameBookTitle.
	 */
	public void checkSection(OneNoteContentInfo info, HashMap<String, String> sectionIdNameMap)
	{
		// find ID
		NLog.d("OneNoteAsync checkSection info="+info.bookTitle+",note_onenote_id="+info.note_onenote_id);
		String findId = null;
		// The scan over the keys gives the same result as containsKey on info.note_onenote_id.
		ArrayList<String> key_list = new ArrayList<String>(sectionIdNameMap.keySet());
		for(String key : key_list) {
			if(key.equals(info.note_onenote_id)) {
				findId = key;
				break;
			}
		}
		
		if(findId != null) {
			NLog.d("OneNoteAsync checkSection Success info="+info.bookTitle+",note_onenote_id="+info.note_onenote_id+" sectionIdNameMap title="+sectionIdNameMap.get(findId));
			// A server name equal to the title, or starting with the title plus "_", counts as
			// matching. For local title "Math", "Math_2" is left alone and "Physics" is renamed.
			if(!info.bookTitle.equals(sectionIdNameMap.get(findId)) && sectionIdNameMap.get(findId).startsWith(info.bookTitle + "_") == false) {
				updateSectionName(info, new ArrayList<String>(sectionIdNameMap.values()));
			}
		} 
		else {
			NLog.d("OneNoteAsync checkSection Not Exit info="+info.bookTitle+",note_onenote_id="+info.note_onenote_id);
			makeSection(info, new ArrayList<String>(sectionIdNameMap.values()));
		}
		
	}

	public void updateSectionName(OneNoteContentInfo info, ArrayList<String> sectionList)
	{
		// info.bookTitle is overwritten before the request is sent, so the caller sees the
		// adjusted title even when the PATCH fails.
		info.bookTitle = CommonUtils.autoRenameBookTitle(sectionList, info.bookTitle);
		NLog.d("OneNoteAsync updateSectionName info="+info.bookTitle+",info.noteId="+info.noteId+",info.pageId="+info.pageId);

		try{
			String url = ONENOTE_API + "/me/onenote/sections/"+info.note_onenote_id+"/";
			try{
				JSONObject rootFolder = new JSONObject();
				rootFolder.put("displayName", info.bookTitle);
				
				NLog.d("OneNoteAsync updateSectionName url="+url+",rowData="+rootFolder.toString());
								
				// PATCH sends only the new displayName for the section identified by
				// info.note_onenote_id.
				ResponseData responseData = connect(url, "PATCH", rootFolder.toString().getBytes());

				if(responseData != null) {
					// Success here is 204 No Content; only then is save_time set to the device
					// clock for the local notebook row.
					if(responseData.responseCode == 204) {
						ContentValues values = new ContentValues();
						values.put("save_time",  System.currentTimeMillis());
						NoteStore.AutoSaveBook.updateNoteBook(mContext.getContentResolver(), values, info.noteId);
						NLog.d("OneNoteAsync updateSectionName Success info="+info.bookTitle);
					} else {
						NLog.d("OneNoteAsync updateSectionName Fail info="+info.bookTitle+",id=16842960");
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
		    }
		} finally {
			mUrlConnection.disconnect();
		}
	}
	
	
	public void makeSection(OneNoteContentInfo info, ArrayList<String> sectionList)
	{
		// The title is chosen against the existing section names before the section is created
		// under the root notebook.
		info.bookTitle = CommonUtils.autoRenameBookTitle(sectionList, info.bookTitle);
		NLog.d("OneNoteAsync makeSection info="+info.bookTitle+",info.noteId="+info.noteId+",info.pageId="+info.pageId);

		try{
			String url = ONENOTE_API + "/me/onenote/notebooks/"+OneNoteCtrl.getInstance().mRootFolderId+"/sections";
			
			try{
				JSONObject rootFolder = new JSONObject();
				rootFolder.put("displayName", info.bookTitle);
								
				NLog.d("OneNoteAsync makeSection url="+url+",rowData="+rootFolder.toString());
								
				ResponseData responseData = connect(url, "POST", rootFolder.toString().getBytes());

				if(responseData != null) {
					if(responseData.responseCode == HttpsURLConnection.HTTP_CREATED || responseData.responseCode == HttpsURLConnection.HTTP_OK) {
						// The created section is read as a single object whose displayName must
						// equal the chosen title.
						OneNoteSeverInfo onenoteSeverInfo = find(responseData.is, info.bookTitle,false);
						
						ContentValues values = new ContentValues();
						// The new AutoSaveBook row links the local notebook id and the account
						// username to the server section id, with save_type 0 and the server's
						// last-modified millis.
						values.put("notebook_db_id", info.noteId);
						values.put("user_name", PrefHelper.getInstance(mContext).getMsAccountUsername());
						values.put("save_uid", onenoteSeverInfo.id);
						values.put("save_type", 0);
						values.put("save_time", onenoteSeverInfo.lastModifiedDateTime);
						NoteStore.AutoSaveBook.insertAutoSaveBookInfo(mContext.getContentResolver(), values);
						
						NLog.d("OneNoteAsync makeSection Success info="+info.bookTitle+",id="+onenoteSeverInfo.id);
					} else {
						NLog.d("OneNoteAsync makeSection Fail info="+info.bookTitle+",id=16842960");
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
		    }
		} finally {
			mUrlConnection.disconnect();
		}
	}
	
	/**
	 * Server id with creation and last-modification times in epoch millis; find stores 0 for a
	 * time it could not parse in list mode.
	 */
	public class OneNoteSeverInfo {
		public String id;
		public long createdDateTime;
		public long lastModifiedDateTime;
		
		public OneNoteSeverInfo(String id, long createdDateTime, long lastModifiedDateTime) {
			this.id = id;
			this.createdDateTime = createdDateTime;
			this.lastModifiedDateTime = lastModifiedDateTime;
		}
	}
	
	// Get OneNote page id list of a section
	public ArrayList<OneNoteSeverInfo> getPageIdList(String onenote_id)
	{
		// Pages are requested 100 at a time with $skip = listPageNum*100 until the collected count
		// reaches @odata.count. With a count of 250, requests use skip 0, 100 and 200, and stop
		// once 250 entries are held. A null from connect returns null and drops any pages already
		// collected; any other non-success status returns what was collected so far.
		ArrayList<OneNoteSeverInfo> pageIdList = new ArrayList<OneNoteSeverInfo>();
		NLog.d("OneNoteAsync getPageList");
		
		boolean loop = true;
		int listPageNum = 0;
		while(loop) {
			/*
			 * $top 갯수(100개) Skip 설정해서 오래걸리는 시간을 막음
			 * loop를 돌면서 querypage 뒷 파라메터를 바꾸어 가면서 정보를 가져옴
			 * 
			 * ?$top=2&$count=true&$skip=1
			*/
			final String querypage = ONENOTE_API + "/me/onenote/sections/" + onenote_id + "/pages?$top=100&$count=true&$skip="+(listPageNum*100);
			ResponseData responseData = connect(querypage, "GET", null);
			
			if(responseData == null)
				return null;

			if(responseData.responseCode == HttpsURLConnection.HTTP_CREATED || responseData.responseCode == HttpsURLConnection.HTTP_OK) {
				int totalCount = updateList(responseData.is, pageIdList);

				NLog.d("OneNoteAsync getPageList totalCount="+totalCount+",listPageNum="+listPageNum+",ret="+pageIdList.size());
				
				if(totalCount > pageIdList.size()) {
					listPageNum++;
				} else {
					loop = false;
				}
			} else {
				loop = false;
			}
			
			// Each connection is closed before the next iteration's connect replaces
			// mUrlConnection.
			mUrlConnection.disconnect();
		}
		
		return pageIdList;
	}
	
	/*
	 * 페이지 content 응답의 ETag 헤더 값을 돌려줌
	*/
	public String getPageContentEtag(String onenote_id)
	{
		// Requests the page content only to read its first ETag response header. It returns null
		// when connect returned null, when the header is missing, or when the status is not 200 or
		// 201. The body is not read.
		String ret_etag = null;
		NLog.d("OneNoteAsync getPageContentEtag");
		
		try{
			final String querypage = ONENOTE_API + "/me/onenote/pages/" + onenote_id + "/content";
			ResponseData responseData = connect(querypage, "GET", null);
			
			if(responseData == null)
				return null;
			
			if(responseData.responseCode == HttpsURLConnection.HTTP_CREATED || responseData.responseCode == HttpsURLConnection.HTTP_OK) {

				List<String> values = responseData.responseHeader.get("ETag");
				if(values == null || values.size() == 0)
					return null;
				else 
					ret_etag = values.get(0);
					
				NLog.d("ETag="+ret_etag);
			} 
		} finally {
			mUrlConnection.disconnect();
		}
			
		return ret_etag;
	}

	// Get OneNote page info
	public void getPageInfo(String onenote_id)
	{
		// Fetches the page metadata and only logs its body; nothing is returned or stored. A null
		// response fails inside the inner try and is absorbed by its catch.
		NLog.d("OneNoteAsync getPageInfo");
		
        BufferedReader reader;
        InputStreamReader isr;
        try
        {
        	ResponseData responseData = connect(ONENOTE_API + "/me/onenote/pages/" + onenote_id+"/", "GET", null);
        	try{
	    		isr = new InputStreamReader(responseData.is);
	        	reader = new BufferedReader(isr);
	        	String line = "";
	        	String responseBody = "";
	        	String lineSep = System.getProperty("line.separator");
	        	StringBuffer sb = new StringBuffer();
	        			
	        	while((line = reader.readLine()) != null) {
	        		sb.append(line).append(lineSep);
	        	}
	        	
	    		responseBody = sb.toString();
	    		NLog.d("OneNoteAsync find: responseBody->"+responseBody);

	    	}
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
		    finally {
		    	if(responseData != null && responseData.is != null){
					try{
					responseData.is.close();
		    		}catch (Exception e) {
		    		}
				}
		    }
		}
		finally {
			mUrlConnection.disconnect();
		}
	}
	
	/**
	 * POSTs a multipart page built by makePageContent into the section info.note_onenote_id and
	 * returns the new page id, or null on any failure. isInsertDB chooses between inserting a new
	 * AutoSavePage row and updating the existing row for info.pageId and the current account.
	 */
	public String makePage(OneNoteContentInfo info, boolean isInsertDB)
	{
		NLog.d("OneNoteAsync makePage info="+info.bookTitle+",info.noteId="+info.noteId+",info.pageId="+info.pageId +
				", Section Id="+info.note_onenote_id+", Page UID = "+info.page_onenote_id);
		
		try{
			String url = ONENOTE_API + "/me/onenote/sections/"+info.note_onenote_id+"/pages";
			ResponseData responseData;
			
			// The boundary is the current millisecond count as text; makePageContent must write
			// the same string so the server can split the parts.
			String boundary = System.currentTimeMillis() +"";
			byte[] rowData = makePageContent(info, boundary).getBytes();
			// The four-argument connect passes this value on as the boundary, which makes the
			// Content-Type multipart/form-data.
			responseData = connect(url, "POST", rowData, boundary);
			
			if(responseData != null) {
				if(responseData.responseCode == HttpsURLConnection.HTTP_CREATED || responseData.responseCode == HttpsURLConnection.HTTP_OK) {
					// A null name accepts the returned page object whatever its title.
					OneNoteSeverInfo onenoteSeverInfo = find(responseData.is, null,false);
					
					ContentValues values = new ContentValues();
					if(isInsertDB) {
						values.put("notebook_db_id", info.noteId);
						values.put("page_db_id", info.pageId);
						values.put("user_name", PrefHelper.getInstance(mContext).getMsAccountUsername());
						values.put("save_uid", onenoteSeverInfo.id);
						values.put("save_type", 0);
						values.put("save_time", onenoteSeverInfo.lastModifiedDateTime);
						NoteStore.AutoSavePage.insertAutoSavePageInfo(mContext.getContentResolver(), values);
					} else {
						values.put("save_uid", onenoteSeverInfo.id);
						values.put("save_type", 0);
						values.put("save_time", onenoteSeverInfo.lastModifiedDateTime);
						NoteStore.AutoSavePage.updatePageData(mContext.getContentResolver(), values, info.pageId, PrefHelper.getInstance(mContext).getMsAccountUsername());
					}

					NLog.d("OneNoteAsync makePage Success isNew="+isInsertDB+", info="+info.bookTitle+",pageId="+info.pageId+",id="+onenoteSeverInfo.id);
					
					return onenoteSeverInfo.id;
				} else {
					NLog.d("OneNoteAsync makePage Fail info="+info.bookTitle+",id=16842960");
					return null;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			mUrlConnection.disconnect();
		}
		
		return null;
	}
	
	public String updatePage(OneNoteContentInfo info)
	{
		NLog.d("OneNoteAsync updatePage info="+info.bookTitle+",info.noteId="+info.noteId+",info.pageId="+info.pageId +
				", Section Id="+info.note_onenote_id+", Page UID = "+info.page_onenote_id);
		
		// 기존 Page는 삭제하고 새로 만듬
		deletePage(info);
		// The delete result is not checked, so a new page is created even when the old one could
		// not be removed.
		return makePage(info, false);
	}
	
	public boolean deleteSection(OneNoteContentInfo info)
	{
		return true;
	}

	public boolean deletePage(OneNoteContentInfo info)
	{
		// Deletes the server page identified by info.page_onenote_id; 204 or 200 counts as
		// success, and any other outcome returns false.
		NLog.d("OneNoteAsync deletePage");

		try{
			String url = ONENOTE_API + "/me/onenote/pages/" + info.page_onenote_id;
			ResponseData responseData = connect(url, "DELETE", null);
			
			if(responseData == null)
				return false;
			
			if(responseData.responseCode == HttpsURLConnection.HTTP_NO_CONTENT || responseData.responseCode == HttpsURLConnection.HTTP_OK) {
				return true;
			}
		} finally {
			mUrlConnection.disconnect();
		}
		
		return false;
	}
	
	
	
	/**
	 * Builds the multipart body: an HTML part that sets the title "Page N (DO NOT MODIFY)", then
	 * an InkML part only when the page has strokes, then the closing boundary. Each part is a
	 * boundary line, two headers, a blank line, the data and a blank line, all separated by CRLF.
	 */
	public String makePageContent(OneNoteContentInfo info, String boundary) {
		
		NNPage page = NoteStore.Pages.getPage(mContext.getContentResolver(), info.pageId);
		
		// Get NNStroke
		ArrayList<NNStroke> strokes = new ArrayList<NNStroke>();
		// If strokes cannot be loaded, the empty list leads to a title-only page.
		try{
			strokes = NoteStore.Strokes.getStrokes(mContext.getContentResolver(), info.pageId);
		}catch (Exception e) {
		}

		StringBuilder builder = new StringBuilder();

		// 페이지 타이틀용 HTML 파트
		builder.append(DELIMITER + boundary + "\r\n");
		builder.append(HTML_HEADER_1+"\r\n");
		builder.append(HTML_HEADER_2+"\r\n");
		builder.append("\r\n");
		builder.append(String.format(HTML_DATA, "Page "+page.page_number+PAGE_TITLE_DO_NOT_MODIFY));
		builder.append("\r\n");
		builder.append("\r\n");

		if(strokes.size() > 0) {
			builder.append(DELIMITER + boundary + "\r\n");
			builder.append(INKML_HEADER_1+"\r\n");
			builder.append(INKML_HEADER_2+"\r\n");
			builder.append("\r\n");
			// InkMlUtil.makeInkmlForMS builds the stroke document from the notebook type, page
			// number and strokes.
			builder.append(InkMlUtil.makeInkmlForMS(page.notebook_type, page.page_number, strokes));
			builder.append("\r\n");
			builder.append("\r\n");
		}

		builder.append(DELIMITER + boundary + DELIMITER + "\r\n");

		// trim removes the CRLF after the closing boundary, so the body ends at "--boundary--".
		return builder.toString().trim();
	}

	public ResponseData connect(String url, String requestMethod, byte[] rowData) {
		// JSON requests: the Content-Type is application/json and there is no boundary.
		return connect(url, requestMethod, rowData, "application/json", null);
	}

	/**
	 * The fourth argument becomes the multipart boundary, not a content type; makePage passes its
	 * boundary here.
	 */
	public ResponseData connect(String url, String requestMethod, byte[] rowData, String contentType) {
		return connect(url, requestMethod, rowData, "", contentType);
	}

	/**
	 * Opens the request, attaches the body and bearer token, and wraps the status, stream and
	 * headers. A 401 triggers one silent login followed by one retry. A 400 is logged and returned
	 * as null. Any exception is logged and gives back whatever response was built, which is
	 * usually null.
	 */
	public ResponseData connect(String url, String requestMethod, byte[] rowData, String addRequestProperty, String boundary) {
    	try{
    		
    		ResponseData responseData = null;
    		InputStream is = null;

    		try{
    			
    			mUrlConnection = (HttpsURLConnection) (new URL(url)).openConnection();

    			// HttpURLConnection allows input by default, so only POST and PATCH need extra
    			// setup: they enable output to send a body.
    			if(!requestMethod.equals("POST") && !requestMethod.equals("PATCH"))
    				mUrlConnection.setDoInput(true);
    			
    			if(requestMethod.equals("POST") || requestMethod.equals("PATCH"))
    				mUrlConnection.setDoOutput(true);
            	mUrlConnection.setRequestMethod(requestMethod);
            	
            	// The Content-Type is set only when there is a body; a non-null boundary selects
            	// multipart, otherwise addRequestProperty is used as the type.
            	if(rowData != null) {
    	        	if(boundary != null) 
        				mUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
    	        	else
    	        		mUrlConnection.setRequestProperty("Content-Type", addRequestProperty);
            	}
                
	        	// The token is read from preferences on every request, so the retry below picks up
	        	// a token refreshed by the silent login.
	        	mUrlConnection.setRequestProperty("Authorization", "Bearer " + PrefHelper.getInstance(mContext).getMSAccessToken());
        		// connect has to come before getOutputStream; the body is written, flushed and
        		// closed before the status is read.
        		mUrlConnection.connect();

    			if(rowData != null) {
    	        	mOutputStream = mUrlConnection.getOutputStream();
    	        	mOutputStream.write(rowData);
    	        	mOutputStream.flush();
    	        	mOutputStream.close();
    			}

    			// Reading the status completes the exchange and blocks until the server answers.
    			int responseCode = mUrlConnection.getResponseCode();
                NLog.d("OneNoteAsync requestMethod="+requestMethod+" connect url="+url+",responseCode="+responseCode);
                // A 401 starts a silent MSAL login for the stored account identifier. If the
                // context or the identifier is missing, no login is tried and the method returns
                // null.
                if(responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    backgroundLoginSuccess = false;
                    // 로그인 시도 후에
                    final SimpleWaiter loginSilentWaiter = new SimpleWaiter();
                    if(mContext == null) {
                    	NLog.d("loginAndBuildClient failure mContext = null!! ");	
                        backgroundLoginSuccess = false;
                    }
                    else {
	                    String account_unique_id = PrefHelper.getInstance(mContext).getMsAccountIdentifier();
	                    if (account_unique_id != null) {
	                    	MsGraphCtrl.getInstance(mContext).silentLogin(account_unique_id, new AuthenticationCallback() {
	                            @Override
	                            public void onSuccess(AuthenticationResult authenticationResult) {
	                                NLog.d("silentLogin success");
	                                NLog.d("silentLogin success getUser :getName="+authenticationResult.getAccount().getUsername());
	                                PrefHelper.getInstance(Util.getContext()).setAuthMsa(true);

	                                // The only place the flag becomes true; onError and onCancel
	                                // signal while leaving it false.
	                                backgroundLoginSuccess = true;
	                                loginSilentWaiter.signal();
	                            }

	                            @Override
	                            public void onError(MsalException exception) {
	                                NLog.d("silentLogin onError :"+exception.getMessage());
	                            	exception.printStackTrace();
	                            	loginSilentWaiter.signal();
	                            }

	                            @Override
	                            public void onCancel() {
	                                // The user cancelled the login. 
	            	                NLog.d("silentLogin onCancel ");
	                                loginSilentWaiter.signal();
	                            }
	                        });
	                        // Blocks until a callback signals, so the flag below reflects the
	                        // login outcome.
	                        loginSilentWaiter.waitForSignal();
	                    }
                    }
                    
                    // A failed refresh returns null, which every caller treats as a failed
                    // request.
                    if(!backgroundLoginSuccess) {
                        return null;
                    }
                    else {
	                    NLog.d("OneNoteAsync retry connect url="+url);
	    
	                    mUrlConnection.disconnect();
	                    // A new connection is built with the same method, Content-Type, body and
	                    // the refreshed token, because the first one has already been used.
	                    mUrlConnection = (HttpsURLConnection) (new URL(url)).openConnection();
	                    mUrlConnection.setRequestMethod(requestMethod);
	                    mUrlConnection.setDoInput(true);
	                    if(requestMethod.equals("POST") || requestMethod.equals("PATCH"))
	        				mUrlConnection.setDoOutput(true);
	                    
	    	        	if(boundary != null) 
	        				mUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
	    	        	else if(rowData != null)
	    	        		mUrlConnection.setRequestProperty("Content-Type", addRequestProperty);

	                    mUrlConnection.setRequestProperty("Authorization", "Bearer " + PrefHelper.getInstance(mContext).getMSAccessToken());
	                    mUrlConnection.connect();
	
	                    NLog.d("OneNoteAsync connect url="+url);
	                    
	                    if(rowData != null) {
	    		        	mOutputStream = mUrlConnection.getOutputStream();
	    		        	mOutputStream.write(rowData);
	    		        	mOutputStream.close();
	                    }
	                    
	                    responseCode = mUrlConnection.getResponseCode();
	                    // getInputStream throws for error statuses, so a failing retry ends in the
	                    // outer catch and connect returns null.
	                    responseData = new ResponseData(responseCode, mUrlConnection.getInputStream(), mUrlConnection.getHeaderFields());
                    }
                }
                else if(responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                	responseData = new ResponseData(responseCode, mUrlConnection.getErrorStream(), mUrlConnection.getHeaderFields());
                	
                	// The error body is only read and logged; the method then returns null, so
                	// callers handle a 400 like a failed connection.
                	InputStream  isErr = mUrlConnection.getErrorStream();
                	
                	if(isErr != null){
    			    	  try{
    			    		  
                		    BufferedReader reader;
                	        InputStreamReader isr;
                	        try{
                	    		isr = new InputStreamReader(isErr);
                	        	reader = new BufferedReader(isr);
                	        	String line = "";
                	        	String responseBody = "";
                	        	String lineSep = System.getProperty("line.separator");
                	        	StringBuffer sb = new StringBuffer();
                	        			
                	        	while((line = reader.readLine()) != null) {
                	        		sb.append(line).append(lineSep);
                	        	}
                	        	
                	    		responseBody = sb.toString();
                	    		NLog.d("OneNoteAsync find: responseBody->"+responseBody);
                	    	}
                		    catch(Exception e) {
                		    	e.printStackTrace();
                		    }
    					
    			    		isErr.close();
    		    		}catch (Exception e) {
    		    		}
    				}
                    			    	
                	return null;
                } else {
                	// Success statuses are read from the input stream. For other statuses
                	// getInputStream throws and the error stream is used, so callers can still
                	// check responseCode.
                	try{
                		is = mUrlConnection.getInputStream();
                	} catch(Exception e) {
                		is = mUrlConnection.getErrorStream();
	                }
	                
                	responseData = new ResponseData(responseCode, is, mUrlConnection.getHeaderFields());
                }
                
        		NLog.d("OneNoteAsync responseCode :"+responseCode);
	
	        } catch(Exception e) {
	    		// Malformed URLs and I/O failures end here; responseData is returned as it stands,
	    		// normally null.
	    		e.printStackTrace();
	    		
	        } 
    		
    		return responseData;
    		
    	} finally {
    	}
	}
	
	/**
	 * Status code, body stream (input or error stream) and response headers of one request. The
	 * stream belongs to mUrlConnection, so it has to be read before the caller disconnects.
	 */
	public class ResponseData {
		public int responseCode;
		public InputStream is;
		public Map<String, List<String>> responseHeader;
		public ResponseData (int responseCode, InputStream is, Map<String, List<String>> responseHeader) {
			this.responseCode = responseCode;
			this.is = is;
			this.responseHeader = responseHeader;
		}
	}

	public boolean isAlive() {
		return alive;
	}
	
	/**
	 * Makes server times parseable as yyyy-MM-dd HH:mm:ss by turning the T separator into a space
	 * and keeping at most 19 characters. A value with seven fraction digits and a Z suffix is 28
	 * characters long and keeps only its first 19, dropping the fraction and the zone.
	 */
	private String changeDate(String dateTime) {
		if(dateTime.contains("T")) {
			dateTime = dateTime.replace("T", " ");
		}
		
		return dateTime.length() > 19 ? dateTime.substring(0, 19) : dateTime;
	}


}
