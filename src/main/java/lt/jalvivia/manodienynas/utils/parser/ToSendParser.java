/*
 * Contract for building HTTP request parameters from an ordered list of arguments.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

public interface ToSendParser {
    RequestParams parse(LinkedList<Object> objects);
}
