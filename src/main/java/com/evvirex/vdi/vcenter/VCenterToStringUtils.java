/*
 * Formats vSphere property-collector update objects as compact bracketed strings for logging.
 * Array overloads go through one generic helper that applies a ToStringFunction to each element.
 * The static function instances delegate back to the single-object overloads, so a
 * PropertyFilterUpdate renders its ObjectUpdates, which in turn render their PropertyChanges.
 */
package com.evvirex.vdi.vcenter;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MissingObject;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterUpdate;

public class VCenterToStringUtils {
	
	/**
	 * The generic array helper takes a function object rather than an overload, so each element
	 * type gets a shared static adapter back to its single-object toString.
	 */
	private static ToStringFunction<ObjectUpdate> objectUpdateToStringFunction = new ToStringFunction<ObjectUpdate>()
	{
		public String invokeToString(ObjectUpdate obj)
		{
			return VCenterToStringUtils.toString(obj);
		}
	};
	private static ToStringFunction<MissingObject> missingObjectToStringFunction = new ToStringFunction<MissingObject>()
	{
		public String invokeToString(MissingObject obj)
		{
			return VCenterToStringUtils.toString(obj);
		}
	};
	private static ToStringFunction<PropertyChange> propertyChangeToStringFunction = new ToStringFunction<PropertyChange>()
	{
		public String invokeToString(PropertyChange obj)
		{
			return VCenterToStringUtils.toString(obj);
		}
	};
	
		
	public static String toString(ManagedObjectReference mor) {
		
		// Example: a reference of type VirtualMachine with value vm-1 renders as
		// MOR[VirtualMachine,vm-1].
		return "MOR[" + mor.getType()+ "," + mor.getVal() + "]";
		
	}

	
	public static String toString(PropertyFilterUpdate propertyFilterUpdate) {
		return "PropertyFilterUpdate:"
				+ "[Filter:" + toString(propertyFilterUpdate.getFilter())
				+",ObjectSet:[" + toString(propertyFilterUpdate.getObjectSet()) 
				+"],MissingSet:[" + toString(propertyFilterUpdate.getMissingSet())  + "]"
				
				+ "]";
	}

	private static String toString(MissingObject[] missingSet) {
		
		return toString(missingSet, missingObjectToStringFunction);
		
	}

	public static String toString(MissingObject missingObject) {
		return "MissingObject[" + toString(missingObject.getObj()) +",Fault:" + toString(missingObject.getFault())+ "]";
	}

	private static String toString(LocalizedMethodFault fault) {
		// Only the fault's localized message is shown, not its fault type.
		return fault.getLocalizedMessage();
	}


	/**
	 * A null array renders as "[]". Elements are appended with no separator, so two elements
	 * rendered as "a" and "b" give "[ab]".
	 */
	public static <T> String toString(T[] objects, ToStringFunction<T> toStringFunction) {
		
		StringBuilder sb = new StringBuilder("[");
		if(objects != null) {
		
			for (T object : objects) {
				sb.append(toStringFunction.invokeToString(object));
			}
		
		}
		sb.append("]");
		
		return sb.toString();
	}



	public static String toString(ObjectUpdate[] objectUpdate) {
	
		return toString(objectUpdate, objectUpdateToStringFunction);

	}


	public static String toString(ObjectUpdate objectUpdate) {
		// The update kind is printed by its enum constant name.
		return "ObjectUpdate[" + toString(objectUpdate.getObj()) +",Kind:[" + objectUpdate.getKind().name()  + "], ChangeSet:[" + toString(objectUpdate.getChangeSet()) + "]";
	}

	private static String toString(PropertyChange[] propertyChanges) {
		
		return toString(propertyChanges, propertyChangeToStringFunction);
		
	}

	private static String toString(PropertyChange propertyChange) {
		// The value is concatenated, so it appears through its own toString.
		return "PropertyChange[" + propertyChange.getName() + "," + propertyChange.getOp() + "," + propertyChange.getVal()+ "]";
	}



	
	interface ToStringFunction<T> {
		
		String invokeToString(T obj);
		
	}
}
