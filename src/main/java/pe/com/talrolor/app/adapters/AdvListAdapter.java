/*
 * Shows a list of checkboxes, one per item string, and records which rows the user has ticked.
 * Each row's check listener writes the matching id and label into two maps keyed by position,
 * where an empty string means unticked. The owner later reads the selection through getSelIds and
 * getSelLabels. Both walk those maps in position order and join the non-empty entries;
 * getSelLabels also rewrites some labels and builds a spoken-style list, depending on field.
 */
package pe.com.talrolor.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pe.com.talrolor.app.Advanced;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.util.Str;

public class AdvListAdapter extends BaseAdapter {
    private Advanced advanced;
    private List<String> items;
    /**
     * Keyed by row position. The TreeMap keeps keys sorted, so joined results follow list order
     * and not click order.
     */
    private TreeMap<Integer, String> values = new TreeMap<>();
    private TreeMap<Integer, String> labels = new TreeMap<>();
    private List<String> ides;
    private String field;

    public AdvListAdapter(Advanced advanced, List<String> items, List<String> ides, String field){
        // Each position of ides starts as "", so both maps hold one entry per id before any click.
        // items and ides are read by the same position.
        for (int i = 0;i<ides.size();i++){
            values.put(i, "");
            labels.put(i, "");
        }

        this.advanced = advanced;
        this.items = items;
        this.ides = ides;
        this.field = field;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if(v == null) v = LayoutInflater.from(advanced).inflate(R.layout.advanced_list_item, parent, false);
        final String val = items.get(position);
        CheckBox chkItem = v.findViewById(R.id.chkItem);
        chkItem.setText(val);
        chkItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ticking stores the id found at the same position in ides. Unticking resets the
                // entry to "" instead of removing the key.
                if(b){
                    String id = ides.get(position);
                    values.put(position, id);
                    labels.put(position, val);
                }else{
                    values.put(position, "");
                    labels.put(position, "");
                }
            }
        });
        // A recycled row still shows the tick of the row it last showed; this row's own state
        // comes from the maps.
        chkItem.setChecked(!values.get(position).equals(""));

        return v;
    }

    public String getSelIds(){
        ArrayList<String> sels = new ArrayList<>();
        for (Map.Entry<Integer, String> kv : values.entrySet()) {
            String val = kv.getValue();
            if(!val.equals("")) sels.add(val);
        }
        return Str.join(sels);
    }

    public String getSelLabels(){
        ArrayList<String> sels = new ArrayList<>();
        for (Map.Entry<Integer, String> kv : labels.entrySet()) {
            String val = kv.getValue();
            // Labels are shortened or reworded only for the uso, tipo and nuevo fields. Empty
            // entries are dropped after the rewrite.
            if(field.equals("uso")) val = val.replace("Para ", "");
            if(field.equals("tipo")) val = val.replace("Con", "con").replace("Llano", "Llanos");
            if(field.equals("nuevo")) val = val.replace("Tapices ", "");
            if(!val.equals("")) sels.add(val);
        }

        String sep;

        if(field.equals("imp_dir")) sep = " e ";
        else sep = " y ";

        // With three or more labels, all but the last are joined with commas and sep comes before
        // the last one: ["A","B","C"] with " y " gives "A, B y C". Two labels give "A y B".
        if(sels.size() > 2){
            ArrayList<String> firsts = new ArrayList<>(sels.subList(0, sels.size() - 1));
            String lastItem = sels.get(sels.size() - 1);
            return Str.join(firsts, ", ") + sep + lastItem;
        }else {
            return Str.join(sels, sep);
        }
    }
}
