/*
 * Creates and closes campaign driving sessions, pairing a server call with the local SQLite copy.
 * createSession asks the server to start a session and stores the returned Session locally before
 * handing it to the listener. finishSession optionally tells the server to close the session and
 * then closes or deletes the local record. Each method that touches the database opens it through
 * DatabaseManager and closes it before returning.
 */
package com.norrodor.adverdriver.service.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.method.advert.FinishSession;
import com.norrodor.adverdriver.datalayer.method.advert.StartSession;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.DateUtils;

/**
 * 
 * Создание и закрытие сессий
 *
 */
public class SessionManager {
	
	final Context mContext;
	
	public interface ICreateSessionManager {
		void onCreateSession(Session session);
		void onError(WebServiceHttpClient sender, int errorCode, String errorMessage);
	}
	
	public interface IFinishSessionManager {
		void onResult(String errorMessage, int errorCode);
	}
	
	public SessionManager(Context context){
		mContext = context;
	}
	
	public Session getLastActiveSession(Campaign campaign){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The lookup uses the campaign's driver_campaign_id, and the database is closed again
		// before the result is returned.
		Session session = Session.getLastActiveSession(db, campaign.driver_campaign_id);
		
		DatabaseManager.getInstance().closeDatabase();
		
		return session;
	}
	
	/**
	 * Создание сессии
	 */
	public void createSession(final Campaign campaign, final ICreateSessionManager listener){
		
		final StartSession webMethod = new StartSession(mContext);
		webMethod.start(campaign.driver_campaign_id, new WebServiceHttpClientProtocol() {					
		
			@Override
			public void successResult(WebServiceHttpClient sender, Object entityObject) {
				// The session is saved before the listener runs, so the listener can rely on it
				// already being in the local database.
				saveSession((Session)entityObject);
				listener.onCreateSession((Session)entityObject);				
			}

			@Override
			public void errorResult(WebServiceHttpClient sender, int errorCode, String errorMessage) {
				//сессию не создали, посмотрим причину
				UploadLocationManager.getCauseHttpClientException(sender, campaign);
				listener.onError(sender, errorCode, errorMessage);				
			}

				});

	}
	
	/*
	 * Завершение сессии
	 * - удаленное (если не пропущено)
	 * - локальное
	 * */
	public void finishSession(Session session, boolean skipRemoteClose) {
		// The remote close passes no listener, so its outcome is not reported back, and the local
		// close does not depend on the server's answer.
		if (!skipRemoteClose) {
			finishSessionRemote(session);
		}
		finishSessionLocal(session);
	}
	
	
	/**
	 * Локальное завершение сесси
	 * @param session
	 */
	protected void finishSessionLocal(Session session) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		session.setDatabase(db);
		
		long cntRoutes = RoutePoint.getCountPoints(db, session.id);
		
		// A session needs at least two route points to be kept: with 2 points it gets an end_time
		// and is saved, while with 0 or 1 it is deleted.
		if (cntRoutes > 1) { //если есть точки маршрута, отметим ее как завершенную
			session.end_time = DateUtils.mysqlDateTime();
			session.save();
		} else { // иначе удалим ее
			session.remove();
		}
		
		// Detaches the session before the database is closed, in the same order saveSession uses.
		session.setDatabase(null);
		DatabaseManager.getInstance().closeDatabase();
	}

	
	/**
	 * Удаленное завершение сессии
	 * @param session
	 */
	protected void finishSessionRemote(Session session) {
		// Delegates with a null listener; the overload checks for null before each callback.
		finishSessionRemote(session, null);
	}


	/**
	 * Удаленное завершение сессии
	 * @param session
	 * @param listener
	 */
	protected void finishSessionRemote(Session session, final IFinishSessionManager listener) {
		
		FinishSession webMethod = new FinishSession(mContext);
		
		webMethod.start(session.id, new WebServiceHttpClientProtocol() {
			
			@Override
			public void successResult(WebServiceHttpClient sender, Object entityObject) {
				if (listener != null)
					listener.onResult(null, 0);
			}
			
			@Override
			public void errorResult(WebServiceHttpClient sender, int errorCode, String errorMessage) {
				if (listener != null)
					listener.onResult(errorMessage, errorCode);
			}
		});
		
	}

	/**
	 * Writes the session through the database from DatabaseManager; createSession passes in the
	 * Session returned by the server.
	 */
	protected void saveSession(Session session){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		session.setDatabase(db);
		
		session.save();
		
		session.setDatabase(null);
		DatabaseManager.getInstance().closeDatabase();
	}
}
