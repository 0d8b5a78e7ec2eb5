/*
 * A ValueMap for event attributes whose putValue returns this instance.
 */
package app.analytics;

import com.gainsight.px.mobile.ValueMap;

import java.util.Map;

public class AttributeMap extends ValueMap
{
    public AttributeMap() {
    }

    public AttributeMap(final Map<String, Object> map)
    {
        super(map);
    }

    @Override
    public ValueMap putValue(final String key, final Object value)
    {
        super.putValue(key, value);
        // Returns this map so further puts chain on it.
        return this;
    }
}
