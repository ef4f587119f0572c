/*
 * Shows the final screen of real-name verification, which the user can leave only through a
 * logout. The back arrow, the ok button and the system back key all lead to the same
 * logout-then-finish path. The activity adds itself to the global activity list in init and
 * removes itself in onDestroy.
 */
package com.symetor.ecpmobile.ecp.activity.author;

import android.view.View;

import cn.ccb.secapi.R;

import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.view.CCBCallBack2;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;

/**
 * 实名认证完成VC
 * 
 */
@HALayout(layout=R.layout.activity_author_end)
public class AuthorEndVC extends BaseActivity implements View.OnClickListener{

	@HASetListener(Id=com.bigkoo.pickerview.R.id.left)
	private View left;
	@HASetListener(Id=com.symetor.ecpmobile.ynt.R.id.ok)
	private View ok;

	@Override
	public void onClick(View v) {
		// Both ids share one case, so either view starts the same logout.
		switch(v.getId()){
		case com.bigkoo.pickerview.R.id.left:
		case com.symetor.ecpmobile.ynt.R.id.ok:
			dealGoback();
			break;
		}
	}
	
	@Override
	protected void init() {
		super.init();
		// Added here and removed again in onDestroy, so the global list holds this screen only
		// while it is alive.
		GlobalDataHelper.getInstance().addAty(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalDataHelper.getInstance().removeAty(this);
	}
	
	@Override
	public void onBackPressed() {
		// Does not call super, so the back key never closes the screen directly; only a successful
		// logout does.
		dealGoback();
	}
	
	/**
	 * The ok button, the header back arrow and the back key end here. The screen closes only
	 * after logout reports success. On failure it stays open.
	 */
	private void dealGoback(){
		CommUtil.logout(this, new CCBCallBack2() {
			public void onSucceed() {
				AuthorEndVC.this.finish();
			}
			
			public void onFailed() {}
		});
	}
}
