/*
 * Builds one slide for the daimajia slider. getView inflates row_publicidad, fills in the title
 * set through setTitle and the base class's description, hides the loading bar, colours both texts
 * by the app's theme number, and hands the view and image to bindEventAndShow.
 */
package com.bratevio.portilloavanza.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.bratevio.portilloavanza.R;

public class TextSliderView extends BaseSliderView {
    /**
     * Passed as-is to the title view; stays null if setTitle is never called.
     */
    private String title;

    public TextSliderView(Context context) {
        super(context);
    }

    private String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View getView() {
        int tema;
        View v = LayoutInflater.from(getContext()).inflate(R.layout.row_publicidad, null);
        tema = PortilloAvanzaUtils.getTema(getContext());
        ImageView target = v.findViewById(R.id.daimajia_slider_image);
        TextView description = v.findViewById(R.id.description);
        TextView tXtitle = v.findViewById(R.id.title);
        ProgressBar pBarLoading = v.findViewById(R.id.loading_bar);

        tXtitle.setText(this.getTitle());
        pBarLoading.setVisibility(View.GONE);
        // The appended newline adds an empty line under the description; because of the string
        // concatenation, a null description is shown as the text "null".
        description.setText(this.getDescription() + "\n");
        // Theme 2 gives amarillo text, 3 gives blanco and 4 gives rojo; every other value falls
        // through to negro.
        switch (tema) {
            case 2:
                tXtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.amarillo));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.amarillo));
                break;
            case 3:
                tXtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.blanco));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.blanco));
                break;
            case 4:
                tXtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.rojo));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.rojo));
                break;
            default:
                tXtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.negro));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.negro));
                break;
        }
        // Runs last, after all text and colour setup, and passes the inflated view and its image
        // view to the base class.
        bindEventAndShow(v, target);
        return v;
    }
}
