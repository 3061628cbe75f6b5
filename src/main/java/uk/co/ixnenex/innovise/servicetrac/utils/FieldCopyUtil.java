package uk.co.ixnenex.innovise.servicetrac.utils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Copies named field values from one object to another by reflection, matching fields by name on
 * each object's own class.
 */
public class FieldCopyUtil 
{    
    /**
     * Sees only fields declared directly on the two runtime classes, not inherited ones. Returns
     * true if at least one field was copied; for example, with names ["a"] and a field a on both
     * objects, it copies a and returns true.
     */
    public static boolean setFields(Object source, Object destination, List<String> fieldNamesToCopy)
    { 
    	boolean returnValue = false;    	
    	
        final Field[] fields = source.getClass().getDeclaredFields();
        for (Field field : fields) 
        {
            try 
            {
                // Any failure in the loop body skips that field silently: a listed name absent
                // from the destination, a mismatched type, or a null name list.
                final Field columnOnEntity = source.getClass().getDeclaredField(field.getName());
                columnOnEntity.setAccessible(true);
                final Object value = columnOnEntity.get(source);
                
                if(fieldNamesToCopy.contains(field.getName()))
                {
					final Field destinationField = destination.getClass().getDeclaredField(field.getName());
					destinationField.setAccessible(true);
					destinationField.set(destination, value);
					returnValue = true;
                }
            } 
            catch (Exception e) 
            {            	
                continue;
            }
        }  
        return returnValue;
    }
}
