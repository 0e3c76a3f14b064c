/*
 * Maps three gender choices to fixed integer indices 0 to 2 and back. byIndex returns null for any
 * index without a matching constant, for example 3 or -1.
 */
package ie.velvinor.jalmeria.model;

public enum GenderEnum {
	
	MALE(0), FEMALE(1), DECLINE(2);
	
	private final int index;
	
	private GenderEnum(int idx) {
		this.index = idx;
	}
	
	public int getIndex() {
		return index;
	}
	
	public static GenderEnum byIndex(int idx) {
		GenderEnum[] values = GenderEnum.values();
		GenderEnum gender = null;
		// Scans every constant instead of indexing values() directly, so lookup works whatever the
		// declaration order.
		for (int i=0; i<values.length; i++) {
			GenderEnum candidate = values[i];
			if (candidate.getIndex() == idx) {
				gender = candidate;
			}
		}
		
		return gender;
	}


}
