/*
 * Binds ItemMode06 test results to custom_row_mode_06 rows. Each row shows an identifier line with
 * its description, a test id with its own description, and the measured value beside its minimum
 * and maximum. It also shows the unit and a status image. Every displayed value is passed straight
 * from the item's getters to the views.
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

import drarito.com.model.ItemMode06;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class AdapterMode06 extends ArrayAdapter<ItemMode06> {

	Activity context;
	int resource;
	List<ItemMode06> objects;
	public AdapterMode06(Activity context, int resource, List<ItemMode06> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	}
	/**
	 * A new row is inflated per call without reusing convertView, so each position's views start
	 * from the layout's defaults.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowMode06	= inflater.inflate(R.layout.custom_row_mode_06, null);
		ItemMode06 itemMode06 = objects.get(position);
		
		TextView txtCustomTIDCID = (TextView) rowMode06.findViewById(R.id.txtCustomTIDCID);
		TextView txtCustomValueMode06 = (TextView) rowMode06.findViewById(R.id.txtCustomValueMode06);
		TextView txtCustomMinMode06 = (TextView) rowMode06.findViewById(R.id.txtCustomMinMode06);
		TextView txtCustomMaxMode06 = (TextView) rowMode06.findViewById(R.id.txtCustomMaxMode06);
		
		TextView txtTestID = (TextView) rowMode06.findViewById(R.id.txtTestID);
		TextView txtTestIDDescription = (TextView) rowMode06.findViewById(R.id.txtTestIdDesciption);
		
		TextView txtUnit = (TextView) rowMode06.findViewById(R.id.txtUnit);
		
		ImageView imgMode06Status = (ImageView) rowMode06.findViewById(R.id.imgStatusMode06);
		
		// The first identifier and its full description share one view, joined by " - ", so
		// identifier 01 with description X shows "01 - X".
		txtCustomTIDCID.setText(itemMode06.getTIDorOBDMID()+" - "+itemMode06.getFullDescription());
		txtTestID.setText(itemMode06.getCIDorTEID());
		txtTestIDDescription.setText(itemMode06.getTestIdfullDescription());
		
		txtCustomValueMode06.setText(itemMode06.getValueMode06());
		txtCustomMinMode06.setText(itemMode06.getMinMode06());
		txtCustomMaxMode06.setText(itemMode06.getMaxMode06());
		
		txtUnit.setText(itemMode06.getTxtUnit());
		
		// getImgStatusMode06 must return a drawable resource id, which setImageResource loads into
		// the status image.
		imgMode06Status.setImageResource(itemMode06.getImgStatusMode06());
		return rowMode06;
	}
}
