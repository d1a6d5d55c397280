/*
 * Both overloads ignore their input and return null, so callers get no entities and no request
 * parameters.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

public class ClassInfoParser implements ToSendParser, ResponseParser{

    @Override
    public Object parse(String jsonString) {
        return null;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }
}
