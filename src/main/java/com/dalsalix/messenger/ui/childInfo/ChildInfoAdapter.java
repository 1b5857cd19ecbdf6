/*
 * Adapts a list of StudentInfo to rows that show each child's name, with separator lines chosen by
 * row position, and opens ChildDetailInfoAct with the tapped child as "child_detail_info". The
 * list passed in is kept by reference, or replaced by a new empty list when null. getChildren
 * hands out that same list, so the owning screen can clear and refill it and then call
 * notifyDataSetChanged. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.dalsalix.messenger.ui.childInfo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.StudentInfo;

public class ChildInfoAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Context context;
	
	// 孩子信息数组
	private List<StudentInfo> children;
	
	public ChildInfoAdapter(Context context, List<StudentInfo> children)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.children = children;
		if (this.children == null)
		{
			this.children = new ArrayList<StudentInfo>();
		}
	}
	
	@Override
	public int getCount()
	{
		return children.size();
	}

	@Override
	public Object getItem(int position)
	{
		return children.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public List<StudentInfo> getChildren()
	{
		return children;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_child_info, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final StudentInfo child = children.get(position);
		
		holder.nameView.setText(child.getStudentName());
		
		// Last row hides the middle line and shows the bottom one; first row shows the top line.
		// With one child, position 0 is both first and last, so top and bottom show and the middle
		// hides; with three, row 1 shows only the middle line.
		if (position == children.size() - 1)
		{
			holder.separatorView.setVisibility(View.GONE);
			holder.bottomSeparatorView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.separatorView.setVisibility(View.VISIBLE);
			holder.bottomSeparatorView.setVisibility(View.GONE);
		}
		
		if (position == 0)
		{
			holder.topSeparatorView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.topSeparatorView.setVisibility(View.GONE);
		}
		
		// Set on every bind, not only at inflation, so a recycled row opens the child now bound to
		// it rather than the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				context.startActivity(new Intent(context, ChildDetailInfoAct.class)
				.putExtra("child_detail_info", child));
			}
		});
		
		return convertView;
	}
	
	/**
	 * Caches the four looked-up views so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{

		private TextView nameView;
		private View separatorView;
		private View topSeparatorView;
		private View bottomSeparatorView;
		
		public ViewHolder(View view)
		{
			nameView = (TextView) view.findViewById(R.id.tv_child_name);
			separatorView = (View) view.findViewById(R.id.view_child_seprate);
			topSeparatorView = (View) view.findViewById(R.id.view_child_top_seprate);
			bottomSeparatorView = (View) view.findViewById(R.id.view_child_bottom_seprate);
		}
		
	}
	
}
