/*
 * Binds a list of result items to list-view rows. Each row shows the item's original and
 * compressed size, the saving text, the format and a thumbnail of the file at its path. The
 * adapter reads the caller's list directly, so its count and rows follow that list, and Glide
 * loads each image from disk into the row's image view.
 */
package tormemex.corp.truepng.jpg.results;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tormemex.corp.truepng.jpg.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class ResultAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ResultItem> items;
    private LayoutInflater inflater;

    public ResultAdapter(Context context, ArrayList<ResultItem> items) {
        this.context = context;
        // The list is kept by reference, not copied.
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private ResultItem getItemAt(int position) {
        return (ResultItem) getItem(position);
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
        // Row ids are just positions, so an item's id changes when items before it are added or
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View retval = view;
        // Reuses a recycled row when one is passed and inflates only otherwise, so every field
        // below must be set each time to overwrite the previous item's values.
        if (retval == null) {
            retval = inflater.inflate(R.layout.row, viewGroup, false);
        }

        ResultItem currentItem = getItemAt(i);
        TextView originalSize = retval.findViewById(R.id.tv_original1);
        originalSize.setText(currentItem.originalSize);

        TextView compressedSize = retval.findViewById(R.id.tv_compressed1);
        compressedSize.setText(currentItem.compressedSize);

        TextView average = retval.findViewById(R.id.tv_average);
        // Sets the label, then appends two spaces and the saving, giving label + "  " + saving.
        average.setText(context.getString(R.string.you_saves));
        average.append("  " + currentItem.saving);

        TextView fileFormat = retval.findViewById(R.id.tv_file_format);
        fileFormat.setText(currentItem.format);

        ImageView compressedImage = retval.findViewById(R.id.iv_row);
        Glide.with(context)
                .load(new File(currentItem.path))
                .into(compressedImage);
        return retval;
    }
}
