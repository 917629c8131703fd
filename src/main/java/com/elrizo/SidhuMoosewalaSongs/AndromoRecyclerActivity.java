/*
 * Builds the dashboard screen: a two-column grid fed by two parallel string arrays, one of class
 * names and one of titles. onCreate connects the grid to an adapter. Each row shows a title, and a
 * tap passes the matching class name to runDashboardEntry. That method either starts the class as
 * an Activity or calls its runIntent(Context) by reflection. Subclasses can override
 * getDashboardActivityNames to supply other entries.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base for the dashboard: a grid of the dashboard entries above the content ad area. Tapping an
 * entry runs the class it names.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		RecyclerView grid = findViewById(R.id.dashboardGrid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		// The names array sets the item count, so titles needs at least as many entries; binding a
		// row past the end of titles throws ArrayIndexOutOfBoundsException.
		grid.setAdapter(new DashboardAdapter(getDashboardActivityNames(),
				getResources().getStringArray(R.array.dashboard_titles)));
	}

	/**
	 * The dashboard entries: class names relative to the package.
	 */
	protected String[] getDashboardActivityNames() {
		return getResources().getStringArray(R.array.dashboard_activities);
	}

	/**
	 * Starts the named Activity, or runs the named class's runIntent(Context).
	 */
	void runDashboardEntry(String name) {
		try {
			// The entry name is appended to the app's package name, so "Foo" resolves to
			// getPackageName() + ".Foo".
			Class<?> entryClass = Class.forName(getPackageName() + "." + name);
			if (Activity.class.isAssignableFrom(entryClass)) {
				startActivity(new Intent(this, entryClass));
			} else {
				// A class that is not an Activity needs a public no-argument constructor and a
				// public runIntent(Context); any reflection failure ends in the catch below.
				entryClass.getMethod("runIntent", Context.class).invoke(entryClass.newInstance(), this);
			}
		} catch (Exception e) {
			// A failed entry is only logged, so the tap has no visible effect.
			e.printStackTrace();
		}
	}

	private final class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] names;
		private final String[] titles;

		DashboardAdapter(String[] names, String[] titles) {
			this.names = names;
			this.titles = titles;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false);
			final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
			};
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time rather than captured here, because a
					// holder is reused for other rows; NO_POSITION means the holder no longer maps
					// to an adapter row.
					int position = holder.getAdapterPosition();
					if (position != RecyclerView.NO_POSITION) {
						runDashboardEntry(names[position]);
					}
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(titles[position]);
		}

		@Override
		public int getItemCount() {
			return names.length;
		}
	}
}
