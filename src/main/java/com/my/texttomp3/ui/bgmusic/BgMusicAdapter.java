/*
 * Feeds an expandable list of background-music categories: each group row shows a category's type
 * name and an expand arrow, and each child row shows one track with its price line, a play icon
 * and a download action. getChildView binds a row and calls bindDownloadState. That method finds
 * the track's DownloadTask by URL, chooses the action text and click handler, and records the
 * action TextView in statusViews so updateProgress can later write a percentage by item id.
 * setPlayingPosition only stores the playing row, so icons change when rows are next bound. Taps
 * go out through BgMusicListener.
 */
package com.my.texttomp3.ui.bgmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.BgMusics.ItemsBean;
import com.my.texttomp3.bl.bizinterface.model.BgMusics.ItemsBean.ItemBean;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.voicedata.UserSession;
import com.my.util.ScreenUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BgMusicAdapter extends BaseExpandableListAdapter {
	/**
	 * Categories in display order; a null entry is allowed and counts as having no children.
	 */
	List<ItemsBean> groups;
	/**
	 * Maps an item id to the action TextView last bound for it, so updateProgress can write a
	 * percentage without rebinding. Rows are recycled, so a bind drops the view's entry for the
	 * item it showed before, and the latest bind for an id replaces the earlier entry.
	 */
	Map<String, TextView> statusViews;
	private Context context;
	/**
	 * -1 means no track is playing; together with playingChild it picks the one row drawn with
	 * blue_play.
	 */
	private int playingGroup = -1;
	private int playingChild = -1;
	BgMusicListener listener;

	/**
	 * Callbacks for row taps: onPlayClick reports whether the tapped row was the one marked as
	 * playing, and onItemClick fires on a row-body tap before the download is started or resumed.
	 */
	public static interface BgMusicListener {
		public void onPlayClick(ItemBean item, boolean isPlaying, int group, int child);
		public void onItemClick(ItemBean item);
	}

	public BgMusicAdapter(List<ItemsBean> musics, BgMusicListener listener, Context context) {
		this.context = context;
		this.groups = musics;
		this.listener = listener;
		statusViews = new HashMap<String, TextView>();

		// 宽屏使用更粗的分隔线
		if (ScreenUtils.getScreenWidth(MyApplication.getInstance()) > 960) {
			separatorHeight = 2;
		} else {
			separatorHeight = 1;
		}
	}

	public void setPlayingPosition(int group, int child) {
		playingGroup = group;
		playingChild = child;
	}

	/**
	 * Pixel height written into every child row's separator, fixed in the constructor: 2 when the
	 * screen is wider than 960, else 1.
	 */
	private int separatorHeight;

	
	@Override //group的数量
	public int getGroupCount() {
		return groups.size();
	}

	@Override //获取指定group中的child的数量
	public int getChildrenCount(int groupPosition) {
		if (groups.get(groupPosition) != null) {
			return groups.get(groupPosition).getItem().size();
		} else {
			return 0;
		}
	}

	@Override
	public void onGroupExpanded(int groupPosition) {

		super.onGroupExpanded(groupPosition);
	}

	/**
	 * Returns the position rather than the ItemsBean, so callers that want the category must index
	 * groups themselves.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}
	
	
	/** 获取指定的子元素数据**/
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition;
	}
	
	

	/**
	 * 获取显示指定组的视图对象
	 * 
	 * @param groupPosition
	 *            组位置
	 * @param isExpanded
	 *            该组是展开状态还是伸缩状态
	 * @param convertView
	 *            重用已有的视图对象
	 * @param parent
	 *            返回的视图对象始终依附于的视图组
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			//填充视图对象
			convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.online_bgm_gruop_item, null);
			
			
			holder = new GroupViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.bgm_col_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		// The arrow is looked up on each bind rather than kept in the holder: expanded groups show
		// icon_pulldown and collapsed ones icon_pullup.
		if (isExpanded) {
			convertView.findViewById(R.id.group_icon).setBackgroundResource(R.drawable.icon_pulldown);
		} else {
			convertView.findViewById(R.id.group_icon).setBackgroundResource(R.drawable.icon_pullup);
		}
		ItemsBean item = groups.get(groupPosition);
		if (item != null) { 
			
			holder.title.setText(item.getTypename());
		}
		return convertView;
	}
	
	
	
	
	/**
	 * 获取显示指定组中的指定子元素数据的视图view
	 * 
	 * @param groupPosition
	 *            组位置
	 * @param childPosition
	 *            子元素位置
	 * @param isLastChild
	 *            子元素是否处于组中的最后一个
	 * @param convertView
	 *            重用已有的视图(View)对象
	 * @param parent
	 *            返回的视图(View)对象始终依附于的视图组
	 * @return 返回一个视图对象
	 */
	@SuppressLint({ "ViewHolder", "DefaultLocale" })
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.onlinechild_item, null);
			
			holder = new ItemViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.music_title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.music_subtitle);
			holder.separator = convertView.findViewById(R.id.sep_line);
			holder.actionText = (TextView) convertView.findViewById(R.id.storemusic_rightbtn_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.storemusic_img);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.music_item);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		// Each bind resets the icon, so a recycled row that once showed the playing track returns
		// to anchor_pause unless it matches both playingGroup and playingChild.
		if(groupPosition==playingGroup&&childPosition==playingChild) {
				holder.icon.setImageResource(R.drawable.blue_play);
		}else{
			holder.icon.setImageResource(R.drawable.anchor_pause);
		}

		holder.separator.setVisibility(View.VISIBLE);
		holder.separator.getLayoutParams().height = separatorHeight;
		
		
		
		ItemsBean item = groups.get(groupPosition);
		if (item != null && item.getItem().size() > 0) {
			final ItemBean itm = item.getItem().get(childPosition);
		
			if (itm != null) {
				holder.title.setText(itm.getName());
				bindDownloadState(holder, itm);
		
				
				// A score of 0 marks a free track and formats free_music with the size; any other
				// score fills cost with the score and then the size, e.g. score "5" and size "3M"
				// give cost formatted with 5 and "3M".
				if(Integer.parseInt(itm.getScore()) == 0){
					String subtitle = String.format(context.getString(R.string.free_music), itm.getSize());
					holder.subtitle.setText(subtitle);
				} else {
					
					String subtitle  = String.format(context.getString(R.string.cost),
							Integer.parseInt(itm.getScore()), itm.getSize());
					
					holder.subtitle.setText(subtitle);
				}
			
			}
			
			
			// When a listener is set, a row tap calls onItemClick and then downloadNow, either on
			// a new task built from the item when none matches its URL or on the existing task.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The task is looked up before onItemClick runs, so the branch follows the
						// download state from before the listener acts.
						DownloadTask task = DownloadManager.getInstance(context).findTaskByUrl(itm.getUrl());
						BgMusicAdapter.this.listener.onItemClick(itm);
						
						
						if (task == null) {
							// The key is the item id, the same key updateProgress uses to find
							// this row's action view; fileName holds the size string and
							// errorCount the score, as in bindDownloadState.
							DownloadTask t = new DownloadTask();
							t.key = itm.getId();
							t.errorCount = Integer.parseInt(itm.getScore());
							t.savePath = buildSavePath(itm.getName());
							t.url = itm.getUrl();
							t.label = itm.getName();
							t.fileName = itm.getSize();
							DownloadManager.getInstance(context).downloadNow(t);
						} else {
							switch (task.state) {
								case Finished:
									// downloadNow reports a finished task finished, which picks it.
									DownloadManager.getInstance(context).downloadNow(task);
									return;
								default:
									DownloadManager.getInstance(context).downloadNow(task);
							}
						}
					}
				}
			});
			
			
			
			

			
			
			// isPlaying is computed at tap time from the current playing position, while group and
			// child are the positions captured when this row was bound.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onPlayClick(itm, playingGroup==groupPosition&&playingChild==childPosition, groupPosition, childPosition);

				}
			});
		}

		return convertView;
	}

	/**
	 * Chooses the action label and click handler from the track's DownloadTask, found by URL. With
	 * no task, the label is paid or download and a tap queues a new task through addTask. With a
	 * task, the label follows its state and a tap starts the task, pauses it or does nothing.
	 */
	private void bindDownloadState(ItemViewHolder holder, final ItemBean itm) {
		DownloadTask task = DownloadManager.getInstance(context).findTaskByUrl(itm.getUrl());
		// Because the view is removed from the values before being put, each TextView stays mapped
		// under at most one id, so this removal finds at most one entry.
		statusViews.values().remove(holder.actionText);
		statusViews.put(itm.getId(), holder.actionText);
		if (task == null) {
			// Only a track with a positive score that UserSession records as paid gets the paid
			// label; a free track shows download even when marked paid.
			if(UserSession.getInstance(context).hasPaid(itm.getId()) && Integer.parseInt(itm.getScore())>0) {
				holder.actionText.setText(context.getString(R.string.paid));
				holder.actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DownloadTask t = new DownloadTask();
						t.key = itm.getId();
						// A paid track is queued with errorCount 0, while the unpaid branch below
						// copies the score into it.
						t.errorCount = 0;
						t.savePath = buildSavePath(itm.getName());
						t.url = itm.getUrl();
						t.label = itm.getName();
						t.fileName = itm.getSize();
						DownloadManager.getInstance(context).addTask(t);
					}
				});
			} else {
				holder.actionText.setText(context.getString(R.string.download));
				holder.actionText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DownloadTask t = new DownloadTask();					
						t.key = itm.getId();
						t.errorCount = Integer.parseInt(itm.getScore());
						t.savePath = buildSavePath(itm.getName());
						t.url = itm.getUrl();
						t.label = itm.getName();
						t.fileName = itm.getSize();
						DownloadManager.getInstance(context).addTask(t);
					}
				});
			}

			return;
		}
		switch (task.state) {
			case Waiting:
				holder.actionText.setText(context.getString(R.string.waiting));
				holder.actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						DownloadManager.getInstance(context).startTask(task);
					}
				});
				break;
			case Finished:
				holder.actionText.setText(context.getString(R.string.downloaded));
				// An empty listener replaces any handler the recycled view still held, so tapping
				// a downloaded track does nothing.
				holder.actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				break;
			case Paused:
				holder.actionText.setText(context.getString(R.string.pause));
				holder.actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {		
						DownloadManager.getInstance(context).startTask(task);
					}
				});
				break;
			case Failed:
				holder.actionText.setText(context.getString(R.string.fail));
				holder.actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						DownloadManager.getInstance(context).startTask(task);
					}
				});
				break;
			case Downloading:
				// The label is progress over totalSize as a whole percentage, e.g. progress 2500
				// of totalSize 10000 gives 25%; updateProgress rewrites the same text as the task
				// advances.
				holder.actionText.setText(String.format("%.0f%%", task.progress * 100f / task.totalSize));
				holder.actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DownloadManager.getInstance(context).pauseTask(task);
					}
				});
				break;
		}
	}

	
	/**
	 * Slashes and backslashes become underscores so the name stays one segment under the download
	 * directory, e.g. "a/b" becomes "a_b"; a null name is appended as the text null.
	 */
	private static String buildSavePath(String name) {
		String fileName = name == null ? null : name.replace('/', '_').replace('\\', '_');
		return StoragePaths.getDownloadDir() + fileName;
	}

	/**
	 * Rewrites the percentage in the action view last bound for task.key, using the same formula
	 * as bindDownloadState and without rebinding the list; if no row for that id has been bound,
	 * nothing happens. Because it sets view text, it must be called on the UI thread.
	 */
	public void updateProgress(DownloadTask task) {
		TextView actionView = statusViews.get(task.key);
		if (actionView != null)
			actionView.setText(String.format("%.0f%%", task.progress * 100f / task.totalSize));
	}


	/**
	 * 子元素是否选中
	 * 
	 * @param groupPosition
	 *            组位置
	 * @param childPosition
	 *            子元素位置
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning false leaves child taps to the listeners that getChildView sets on the row
		// body and the icon.
		return false;
	}

	private static class GroupViewHolder {
		public TextView title;
	}

	private static class ItemViewHolder {
		TextView title;
		TextView subtitle;
		public View separator;
		public TextView actionText;
		public ImageView icon;
		LinearLayout itemLayout;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
