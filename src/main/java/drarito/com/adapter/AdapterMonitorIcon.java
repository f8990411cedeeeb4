/*
 * Binds MonitorIcon entries to custom_row_im rows. Each row shows the monitor name and kind as
 * text, plus two images taken from the item into imgMiCheckSupport and imgMiComplectStatus.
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

import drarito.com.model.MonitorIcon;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class AdapterMonitorIcon extends ArrayAdapter<MonitorIcon>{

	Activity context;
	int resource;
	List<MonitorIcon> objects;
	public AdapterMonitorIcon(Activity context, int resource,
			List<MonitorIcon> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;

	}
	/**
	 * A new row is inflated on every call, ignoring convertView, and position indexes the stored
	 * objects list directly.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = context.getLayoutInflater();
		View rowMI = inflater.inflate(R.layout.custom_row_im, null);
		MonitorIcon mi = this.objects.get(position);
		
		TextView txtNameMi = (TextView) rowMI.findViewById(R.id.txtNameMonitorIcon);
		TextView txtKinfOfMi = (TextView) rowMI.findViewById(R.id.txtKindOfMonitor);
		ImageView imgMiCheckSupport = (ImageView) rowMI.findViewById(R.id.imgMiCheckSupport);
		ImageView imgMiComplect = (ImageView) rowMI.findViewById(R.id.imgMiComplectStatus);
		
		txtNameMi.setText(mi.getNameMonitor());
		txtKinfOfMi.setText(mi.getKindOfMonitor());
		// Both image getters must return drawable resource ids, since setImageResource loads them
		// as such; each row's two icons are chosen entirely by its MonitorIcon.
		imgMiCheckSupport.setImageResource(mi.getImgCheckSupport());
		imgMiComplect.setImageResource(mi.getImgComplectStatus());
	
		return rowMI;
		
	}

}
