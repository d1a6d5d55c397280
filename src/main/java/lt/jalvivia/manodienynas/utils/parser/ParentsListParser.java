/*
 * Maps a JSON array of parent contact objects to ParentEntity instances. It copies name, surname,
 * address, company, email, phone, work title and a numeric global id from upper-case keys.
 */
package lt.jalvivia.manodienynas.utils.parser;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.ParentEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentsListParser {
	public static final String Global = "Global";
	public static final String NAME = "NAME";
	public static final String SURNAME = "SURNAME";
	public static final String WORKTITLE = "WORKTITLE";
	public static final String COMPANY = "COMPANY";
	public static final String ADDRESS = "ADDRESS";
	public static final String EMAIL = "EMAIL";
	public static final String PHONE = "PHONE";
	
	public static ArrayList<ParentEntity> parse (String json){
		ArrayList<ParentEntity> result = null;
		
		// A null input returns null, not an empty list.
		if ( json == null ) return result;
		
		try {
			JSONArray a = new JSONArray(json);
			result = new ArrayList<ParentEntity>();
			for ( int i = 0; i < a.length(); i++ ){
				JSONObject o = a.getJSONObject(i);
				ParentEntity p = new ParentEntity();
				p.setName(o.getString(NAME));
				p.setSurname(o.getString(SURNAME));
				p.setAddress(o.getString(ADDRESS));
				p.setCompany(o.getString(COMPANY));
				p.setEmail(o.getString(EMAIL));
				p.setPhone(o.getString(PHONE));
				// Global must be a number or a numeric string, because getLong fails on anything
				// else.
				p.setGlobalId(o.getLong(Global));
				p.setWorkTitle(o.getString(WORKTITLE));
				
				result.add(p);
			}
		} catch (JSONException e) {
			// Any missing key or bad entry voids the whole list: the caller gets null instead of
			// the parents read so far.
			result = null;
		} 
		
		return result;
	}
}
