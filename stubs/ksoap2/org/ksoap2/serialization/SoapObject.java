// Stand-in for ksoap2-android's SoapObject (org.ksoap2.serialization), written from the app's calls
// (bingo/touch/newcore/plugins/HttpRequestPlugin). ksoap2 is not served; see README.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP element with named properties in order: the call's method element with its arguments,
 * or a parsed response element (a property is then a String, a nested SoapObject, or null).
 */
public class SoapObject {

    protected final String namespace;
    protected final String name;
    protected final List<String> propertyNames = new ArrayList<String>();
    protected final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyNames.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
