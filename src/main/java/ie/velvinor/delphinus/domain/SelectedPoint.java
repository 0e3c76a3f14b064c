/*
 * Holds the index of a selected point and the total number of points, and can be passed in an
 * Android Parcel. Both values are written as one int array of length two, total first, and the
 * Parcel constructor reads them back in the same order. Changing the order on one side alone swaps
 * the two values.
 */
package ie.velvinor.delphinus.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedPoint implements Parcelable{

	private int selectedPoint;
	private int totalPoints;
	
	
	public SelectedPoint(int total, int point) {
		this.totalPoints = total;
		this.selectedPoint = point;
	}
	
	public int getSelectedPoint() {
		return selectedPoint;
	}
	public void setSelectedPoint(int selectedPoint) {
		this.selectedPoint = selectedPoint;
	}
	public int getTotalPoints() {
		return totalPoints;
	}
	public void setTotalPoints(int totalPoints) {
		this.totalPoints = totalPoints;
	}
	
	public SelectedPoint(Parcel in) {
		// readIntArray needs an array the same length as the one written, which is 2 here.
		int[] data = new int[2];
		in.readIntArray(data);
		this.totalPoints  = data[0];
		this.selectedPoint = data[1];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(new int[]{this.totalPoints, this.selectedPoint});
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
       @Override
       public SelectedPoint createFromParcel(Parcel in) {
           return new SelectedPoint(in); 
       }
 
       @Override
       public SelectedPoint[] newArray(int size) {
           return new SelectedPoint[size];
       }
   };

}
