/*
 * Binds ItemMode05 sensor test entries to custom_row_mode_05 rows. Each row shows the O2 sensor
 * location and test id, the measured value with its minimum, maximum and unit, and a status image
 * taken from the item.
 */
package drarito.com.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import drarito.com.model.ItemMode05;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class AdapterMode5 extends ArrayAdapter<ItemMode05>{

	Activity context;
	int resource;
	List<ItemMode05> objects;
	public AdapterMode5(Activity context, int resource,	List<ItemMode05> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	
	}
	/**
	 * Inflates a fresh row on each call, ignoring convertView, and reads the item at position from
	 * the stored objects list, so position must lie within its bounds.
	 */
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowMode05 = inflater.inflate(R.layout.custom_row_mode_05, null);
		ItemMode05 itemMode05 = this.objects.get(position);
		
		TextView txtO2Location = (TextView) rowMode05.findViewById(R.id.txtO2Location);
		TextView txtTestId = (TextView) rowMode05.findViewById(R.id.txtTestId);
		TextView txtValueMode05 = (TextView) rowMode05.findViewById(R.id.txtValueMode05);
		TextView txtMinMode05 = (TextView) rowMode05.findViewById(R.id.txtMinMode05);
		TextView txtMaxMode05 = (TextView) rowMode05.findViewById(R.id.txtMaxMode05);
		
		TextView txtUnit = (TextView) rowMode05.findViewById(R.id.txtUnit);
		
		ImageView imgMode05Status = (ImageView) rowMode05.findViewById(R.id.imgPassMoad05);
		
		
		// Each getter's result is handed to setText unchanged, so any formatting of value, min and
		// max must already be done in ItemMode05.
		txtO2Location.setText(itemMode05.getO2SensorPossition());
		txtTestId.setText(itemMode05.getTestID());
		txtValueMode05.setText(itemMode05.getValue());
		txtMinMode05.setText(itemMode05.getMin());
		txtMaxMode05.setText(itemMode05.getMax());
		
		txtUnit.setText(itemMode05.getUnit());
		
		// The status image comes from getImgMode05Status, which must be a drawable resource id.
		imgMode05Status.setImageResource(itemMode05.getImgMode05Status());
		
		return rowMode05;
		
		
	}
}
