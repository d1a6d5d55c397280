/*
 * Parses a term marks reply into a list of TrimesterSemesterEntity, one per lesson, and supplies
 * no request parameters. For each entry of result.term_marks it reads three terms, each with a
 * mark, an average and a further mark, plus two final values. A dash is written wherever a value
 * is null, absent or empty. Any failure, including a missing result object or array, gives null
 * instead of a partial list.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.entities.TrimesterSemesterEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrimesterSemesterParser implements ToSendParser, ResponseParser {

    @Override
    public Object parse(String response) {
        List<TrimesterSemesterEntity> items;
        if (response == null) {
            items = null;
        } else {

            items = new ArrayList<TrimesterSemesterEntity>();
            try {

                JSONObject resp = new JSONObject(response);

                // optJSONObject and optJSONArray return null rather than throwing when a key is
                // missing. The dereference that follows then throws a NullPointerException, which
                // the generic catch turns into a null result.
                JSONArray array = resp.optJSONObject("result").optJSONArray(
                        "term_marks");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String lesson = obj.getString("LESSON");
                    TrimesterSemesterEntity e = new TrimesterSemesterEntity(
                            lesson);

                    // For each lesson this adds three values to each of Term, TermAverage and
                    // Term2, in term order, so index 0 is term 1. For example, with TERM_2 set to
                    // "", the second Term entry is "-".
                    for (int j = 1; j <= 3; j++) {

                        String _term = "TERM_" + j;
                        if (obj.isNull(_term) || obj.getString(_term).length() <= 0) {
                            e.Term().add("-");
                        } else {
                            String _sTerm = obj.getString(_term);
                            e.Term().add(_sTerm);
                        }

                        String _term_avg = "TERM_" + j + "_AVG";
                        if (obj.isNull(_term_avg)
                                || obj.getString(_term_avg).length() <= 0) {
                            e.TermAverage().add("-");
                        } else {

                            String _sTerm_avg = obj.getString(_term_avg);
                            e.TermAverage().add(_sTerm_avg);
                        }

                        String _term2 = "TERM_ISK_" + j;
                        if (obj.isNull(_term2) || obj.getString(_term2).length() <= 0) {
                            e.Term2().add("-");
                        } else {
                            String _sTerm2 = obj.getString(_term2);
                            e.Term2().add(_sTerm2);
                        }
                    }

                    String _final_term = "FINALTERM";

                    if (obj.isNull(_final_term)
                            || obj.getString(_final_term).length() <= 0) {
                        e.Final().add("-");
                    } else {

                        String _sFinal_term = obj.getString(_final_term);
                        e.Final().add(_sFinal_term);
                    }

                    // Adding the int 2 to a String appends the digit, so the second lookup uses
                    // the key FINALTERM2. Each lesson therefore adds two entries to Final.
                    _final_term += 2;

                    if (obj.isNull(_final_term)
                            || obj.getString(_final_term).length() <= 0) {
                        e.Final().add("-");
                    } else {
                        String _sFinal_term = obj.getString(_final_term);
                        e.Final().add(_sFinal_term);
                    }

                    items.add(e);
                }

            } catch (JSONException e) {
                items = null;
            } catch (Exception e) {
                items = null;
            }
        }
        return items;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }

}
