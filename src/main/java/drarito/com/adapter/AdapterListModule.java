/*
 * Binds ItemModule entries to rows built from the layout passed in as resource, each row showing
 * an image plus a short and a full module name.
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

import drarito.com.model.ItemModule;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class AdapterListModule extends ArrayAdapter<ItemModule> {

	Activity context;
	int resource;
	List<ItemModule> objects;

	/**
	 * resource is stored and inflated for every row, so it must name a layout that contains
	 * imgModule, txtNameModule and txtNameFull.
	 */
	public AdapterListModule(Activity context, int resource,
			List<ItemModule> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;

	}

	/**
	 * Each call inflates a fresh row rather than reusing convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View custom_row = inflater.inflate(resource, null);
		ItemModule itemModule = this.objects.get(position);

		ImageView imgModule = (ImageView) custom_row
				.findViewById(R.id.imgModule);
		// getHinhModule must yield a drawable resource id, since setImageResource loads it as one.
		imgModule.setImageResource(itemModule.getHinhModule());
		TextView nameModule = (TextView) custom_row
				.findViewById(R.id.txtNameModule);
		nameModule.setText(itemModule.getNameModule());
		
		TextView nameModuleFull = (TextView) custom_row
				.findViewById(R.id.txtNameFull);
		nameModuleFull.setText(itemModule.getNameModuleFull());

		return custom_row;

	}
}
