/*
 * The constructor builds the list of emoji strings once, from the two code point ranges in order
 * and then the single code points. The list is shown in an auto-fitting grid above a backspace
 * button. Both kinds of tap go to the one Listener set through setListener and are dropped while
 * none is set.
 */
package com.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarobex.chat.attachment.Video.UI.AndroidUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel under the chat input: a grid of emoji characters and a backspace key. A tap on
 * an emoji hands its text to the listener, the backspace key asks the listener to delete.
 */
public class EmojiView extends LinearLayout {

    /**
     * Receives the panel's two actions; both calls come from click handlers, so they run on the UI
     * thread.
     */
    public interface Listener {
        void onBackspace();

        void onEmojiSelected(String symbol);
    }

    /**
     * Each pair is an inclusive first and last code point, so {0x1F44C, 0x1F44F} adds four emoji.
     */
    private static final int[][] EMOJI_RANGES = {
            { 0x1F600, 0x1F64F }, // faces and gestures
            { 0x1F44C, 0x1F44F }, // ok, thumbs up and down, clapping
    };
    private static final int[] EMOJI_SINGLE = {
            0x270C, 0x2764, 0x1F494, 0x1F525, 0x1F389, 0x1F381, 0x2B50, 0x1F339, 0x2615, 0x1F37A
    };

    /**
     * May be null or replaced at any time; the click handlers read it on each tap.
     */
    private Listener listener;
    private final GridView gridView;

    public EmojiView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));

        // The two ranges give 80 and 4 strings and the singles give 10 more, 94 in all. The
        // adapter and the click listener share this list, so a grid position always maps to the
        // same emoji.
        final List<String> emoji = new ArrayList<String>();
        for (int[] range : EMOJI_RANGES) {
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                // Character.toChars returns a surrogate pair for code points above 0xFFFF, so each
                // entry is a one- or two-char string.
                emoji.add(new String(Character.toChars(codePoint)));
            }
        }
        for (int codePoint : EMOJI_SINGLE) {
            emoji.add(new String(Character.toChars(codePoint)));
        }

        gridView = new GridView(context);
        gridView.setColumnWidth(AndroidUtilities.dp(45));
        // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many 45 dp columns as the width allows, then
        // widens them to share the leftover space.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emoji.size();
            }

            @Override
            public Object getItem(int position) {
                return emoji.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are always TextViews made below, so the cast holds; a new cell is
                // styled once, and a reused one only gets its text replaced.
                TextView textView = (TextView) convertView;
                if (textView == null) {
                    textView = new TextView(parent.getContext());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    textView.setLayoutParams(new GridView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(45)));
                }
                textView.setText(emoji.get(position));
                return textView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiSelected(emoji.get(position));
                }
            }
        });
        // Height 0 with weight 1 gives the grid all the height left after the fixed 45 dp
        // backspace row.
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        ImageView backspace = new ImageView(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setScaleType(ImageView.ScaleType.CENTER);
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackspace();
                }
            }
        });
        LayoutParams backspaceParams = new LayoutParams(AndroidUtilities.dp(60), AndroidUtilities.dp(45));
        // END puts the 60 dp button at the trailing edge, which is the left edge in right-to-left
        // layouts.
        backspaceParams.gravity = Gravity.END;
        addView(backspace, backspaceParams);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Redraws the emoji grid. */
    public void invalidateViews() {
        // GridView.invalidateViews makes the grid rebuild its visible cells through the adapter's
        // getView.
        gridView.invalidateViews();
    }
}
