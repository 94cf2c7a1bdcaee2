/*
 * Builds a PropertyMap from a PropertyMap event and stores it on the named process under the
 * event's Source. Each child gives a PropertyKey, and that child's own children give the key's
 * values. The machine's rules are then applied again. An event without a Pid throws.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.data.PropertyMap;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class PropertyMapHandler extends AModelEventHandler
{
    public PropertyMapHandler(ModelGraph graph)
    {
        super(graph);
    }

    @Override
    public String getType()
    {
        return "PropertyMap";
    }

    @Override
    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        String source = getRequiredString(event, "Source");

        PropertyMap propertyMap = new PropertyMap();
        for (IEventNode propertyNode: event.getKids())
        {
            String key = getRequiredString(propertyNode, "PropertyKey");
            // A key with several value children is added once per value; a key with no value
            // children adds nothing.
            for (IEventNode valueNode: propertyNode.getKids())
            {
                String value = getRequiredString(valueNode, "PropertyValue");
                propertyMap.add(key,value);
            }
        }

        if (event.containsKey("Pid"))
        {
            com.zenlavio.factfinder.model.Process process = this.findLocalProcess(guid, event);
            if (process == null)
            {
                logError("Process", guid, event);
                // The missing process is logged and then faulted in, so the map is still stored.
                process = this.faultInMissingProcess(guid, event);
            }

            process.setPropertyMap(source, propertyMap);
            // Rules run only after the map is set, so they see the new properties.
            process.getMachine().applyRules();
        }
        else
        {
            throw new UnsupportedOperationException("PropertyMap events without a PID are unsupported.");
        }
    }

}
