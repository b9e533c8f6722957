/*
 * Adapts a list of share targets to the IntCallback interface: a confirmed position selects that
 * ResolveInfo and passes it to the owning ShareActivity's shareWith, while position changes are
 * ignored.
 */
package com.obsavel.videoeditor.tool;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.obsavel.videoeditor.activity.ShareActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享列表适配器
 * 
 */
public class ShareTargetAdapter implements 
		IntCallback {
	private Context context;
	private ArrayList<ResolveInfo> shareTargets;

	public ShareTargetAdapter(ShareActivity context, List list) {
		this.context = context;
		shareTargets = (ArrayList )list;
	}


	@Override
	public void onChanged(int position) {
		
	}

	@Override
	public void onConfirmed(int position) {
		// The position indexes the list given to the constructor; a value outside its bounds makes
		// get throw.
		ResolveInfo rInfo = shareTargets.get(position);
		
		((ShareActivity )context).shareWith(rInfo);
		
	}
}
