/*
 * Binds a cursor's rows to a RecyclerView of recycler_row items. AndromoActivity.onCreate calls
 * setContentView(), which inflates the layout and attaches a layout manager and the single
 * adapter. Subclasses then pass cursors through swapCursor, which replaces the adapter's cursor
 * and redraws every row.
 */
package com.brameto.laguboomerangmp3offline;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the rows of a cursor (their title and description columns) in a grid,
 * one column in portrait and as many in landscape as keep the columns about as wide.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    /**
     * Column count handed to ColumnGridLayoutManager.
     */
    private static final int COLUMN_COUNT = 1;

    protected RecyclerView recyclerView;
    /**
     * Created with the activity and attached in setContentView(); swapCursor only replaces its
     * cursor, so the RecyclerView keeps the same adapter throughout.
     */
    private final CursorAdapter adapter = new CursorAdapter();

    /**
     * Looks up its two views once per inflated row, so binding only sets text.
     */
    private static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private static final class CursorAdapter extends RecyclerView.Adapter<RowHolder> {
        private Cursor cursor;

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself; parent is still
            // passed so the row's layout params are applied.
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Positions come from getItemCount on the same cursor, so they stay within 0..count-1
            // until the next swap.
            cursor.moveToPosition(position);
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a title
            // or description column.
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        }

        @Override
        public int getItemCount() {
            // A null cursor shows no rows, which is the state before the first swapCursor.
            return cursor != null ? cursor.getCount() : 0;
        }
    }

    @Override
    protected void setContentView() {
        // Runs from AndromoActivity.onCreate, so recyclerView is set before the subclass's own
        // onCreate code runs.
        setContentView(R.layout.recycler_activity);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the rows of cursor, or none for null. The old cursor is not closed: its loader owns it.
     */
    protected void swapCursor(Cursor cursor) {
        adapter.cursor = cursor;
        // The whole list is redrawn, since the new cursor may differ in any row.
        adapter.notifyDataSetChanged();
    }
}
