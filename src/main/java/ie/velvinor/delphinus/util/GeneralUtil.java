package ie.velvinor.delphinus.util;

public class GeneralUtil {

	/**
	 * Returns a copy of the array without the element at the index. Example: {"a", "b", "c"} and 1
	 * give {"a", "c"}.
	 */
	public static String[] removeByIndex(String[] array, int index) {
		String[] result = new String[array.length - 1];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/**
	 * Returns a copy of the array without the element at the index.
	 */
	public static int[] removeByIndex(int[] array, int index) {
		int[] result = new int[array.length - 1];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}
}
