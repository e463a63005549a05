package fi.landalor.sittingbreaktimer.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.landalor.sittingbreaktimer.dao.SessionDbHelper;
import fi.landalor.sittingbreaktimer.model.AlarmedSittingSession;
import fi.landalor.sittingbreaktimer.model.Session;
import fi.landalor.sittingbreaktimer.model.SittingBreak;
import fi.landalor.sittingbreaktimer.model.SittingSession;
import fi.landalor.sittingbreaktimer.model.SleepSession;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class SessionService {

	private SessionDbHelper helper;

	public SessionService(Context context) {
		helper = new SessionDbHelper(context);
	}

	/**
	 * Times are stored as epoch milliseconds so the day query below can compare them numerically.
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long saveSession(Session session) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put("type", session.getType());
		values.put("startTime", session.getStartTime().getMillis());
		values.put("endTime", session.getEndTime().getMillis());

		// Insert the new row, returning the row id of the new row
		return db.insert("session", null, values);
	}

	public List<Session> loadAll() {
		SQLiteDatabase db = helper.getReadableDatabase();

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { "sessionId", "type",
				"startTime", "endTime" };

		// How you want the results sorted in the resulting Cursor
		String sortOrder = "startTime DESC";

		Cursor c = db.query("session", // The table to query
		projection, // The columns to return
		null, // The columns for the WHERE clause
		null, // The values for the WHERE clause
		null, // don't group the rows
		null, // don't filter by row groups
		sortOrder // The sort order
		);

		// getSessions reads from the current row, so the cursor must start at the first row; with
		// no rows the list comes back empty.
		c.moveToFirst();
		List<Session> sessions = getSessions(c);
		c.close();
		return sessions;
	}

	public List<Session> loadAll(LocalDate localDate) {
		SQLiteDatabase db = helper.getReadableDatabase();

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { "sessionId", "type",
				"startTime", "endTime" };

		// How you want the results sorted in the resulting Cursor
		String sortOrder = "startTime DESC";

		// Bounds cover the whole day in the default time zone, inclusive at both ends as BETWEEN
		// is.
		LocalTime startTime = new LocalTime(0, 0, 0, 0);
		LocalTime endTime = new LocalTime(23, 59, 59, 999);
		DateTime startDate = localDate.toDateTime(startTime);
		DateTime endDate = localDate.toDateTime(endTime);

		// Matches every session overlapping the day: ending in it, starting in it, or starting
		// before and ending after it.
		Cursor c = db.query("session", // The table to query
		projection, // The columns to return
		"endTime BETWEEN ? AND ? OR "
				+ "startTime BETWEEN ? AND ? OR "
				+ "startTime < ? AND endTime > ?", // The columns
												// for the WHERE
												// clause
		new String[] { startDate.getMillis() + "", endDate.getMillis() + "",
				startDate.getMillis() + "", endDate.getMillis() + "",
				startDate.getMillis() + "", endDate.getMillis() + "" }, // The
																		// values
																		// for
																		// the
																		// WHERE
																		// clause
		null, // don't group the rows
		null, // don't filter by row groups
		sortOrder // The sort order
		);

		c.moveToFirst();
		List<Session> sessions = getSessions(c);
		c.close();
		return sessions;
	}

	/**
	 * Reads from the current position until past the last row and leaves closing the cursor to the
	 * caller.
	 */
	private List<Session> getSessions(Cursor c) {
		List<Session> sessions = new ArrayList<Session>();
		while (!c.isAfterLast()) {
			Session session = null;

			String type = c.getString(c
					.getColumnIndexOrThrow("type"));
			// The stored type string selects the subclass; only these four are mapped.
			if (type.equals("SITTING")) {
				session = new SittingSession();
			} else if (type.equals("BREAK")) {
				session = new SittingBreak();
			} else if (type.equals("SLEEP")) {
				session = new SleepSession();
			}else if (type.equals("ALARMED_SITTING")) {
				session = new AlarmedSittingSession();
			} else {
				int i = 1 / 0;
			}

			session.setId(c.getLong(c.getColumnIndexOrThrow("sessionId")));
			session.setStartTime(new DateTime(c.getLong(c
					.getColumnIndexOrThrow("startTime"))));
			session.setEndTime(new DateTime(c.getLong(c
					.getColumnIndexOrThrow("endTime"))));
			sessions.add(session);
			c.moveToNext();
		}
		return sessions;
	}

}
