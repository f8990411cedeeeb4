/*
 * Binds ItemLiveData entries to custom_row_live_data rows, showing the item name and its value
 * joined with its unit.
 */
package drarito.com.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import drarito.com.model.ItemLiveData;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class AdapterLiveData extends ArrayAdapter<ItemLiveData>{

	Activity context;
	int resource;
	List<ItemLiveData> objects;
	public AdapterLiveData(Activity context, int resource,
			List<ItemLiveData> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	
	}
	/**
	 * Every row is inflated fresh from the fixed custom_row_live_data layout, ignoring
	 * convertView.
	 */
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowLiveData = inflater.inflate(R.layout.custom_row_live_data, null);
		ItemLiveData itemLD = this.objects.get(position);
		
		TextView txtItemNameLD = (TextView) rowLiveData.findViewById(R.id.txtItemLdCustom);
		TextView txtItemValueUnit = (TextView) rowLiveData.findViewById(R.id.txtValueUnit);
		
		txtItemNameLD.setText(itemLD.getItemNameLD());
		// Value and unit are joined by one space, so value 12.5 with unit V shows "12.5 V"; a null
		// part is concatenated as the text "null", and an empty unit leaves a trailing space.
		txtItemValueUnit.setText(itemLD.getItemValue()+" "+itemLD.getItemUnit());
		
		return rowLiveData;
		
		
	}
}
