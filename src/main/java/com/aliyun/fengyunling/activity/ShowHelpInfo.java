/*
 * Shows a single help entry chosen by the screen that opens it. The launching intent must carry
 * two string extras: "flag" is parsed as an index into the fixed text array, and "title" is shown
 * as the heading. The back button simply closes the screen. The window title bar is removed before
 * the layout is inflated.
 */
package com.aliyun.fengyunling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.fengyunling.R;

public class ShowHelpInfo extends Activity {

	Button backBtn;
	TextView infoContent;
	TextView infoTitle;
	/**
	 * Entries are selected only by position, so inserting or reordering entries changes which text
	 * every existing caller's flag shows.
	 */
	String[] contentArray = {
			/**0**/"阿里云手机风云令是阿里云根据多年安全经验的积累而研发的动态安全校验产品，为互联网用户提供安全、高效、快捷的动态密码验证服务。",
			/**1**/"1. 下载并安装手机风云令。（下载地址download.example）\n"
			+ "2. 登录接入阿里云风云令认证服务的商户网站，选择绑定。 \n"
			+ "3. 点击风云令左上角的绑定按钮，进入绑定页面。\n"
			+ "4. 按照绑定页面的提示进行操作完成绑定后即可使用风云令。",
			/**2**/"进入商户解绑页面就可以看见解绑按钮，输入动态口令并点击解绑即可。",
			/**3**/"风云令是完全免费的提供给您使用，不会收取任何费用。使用的过程中，可能会消耗少量网络流量，需要您自己承担。",
			/**4**/"1. 相比纯账号密码，安全性更高。即使您的账号密码被盗，手机风云令的一次性密码还是能够继续保护您的账号安全。即使您的一次性密码也同时被盗，黑客也只能使用一次。\n"
			+ "2. 相比短信一次性校验码，成本更低，速度更快，不需要短信费用而且校验成功率更高。\n"
			+ "3. 相比硬件的RSA SecureID，成本更低，不需要硬件开销；用户体验更好，您的手机一般会随身携带，而硬件的SecureID一般不会随身携带；手机丢失或者更换之后，切换绑定更方便。",
			/**5**/"同一个手机风云令可以绑定多个账号，而且各个账号之间相互独立，互不影响。",
			/**6**/"当遇到初始化失败时，请检查网络连接，联网后重新初始化。 在已联网的情况下如果初始化仍然失败，请下载并安装最新版本的风云令进行初始化。",
			/**7**/"风云令只有在初始化，二维码绑定和自动校准的时候会消耗少量网络流量，平时使用的动态口令完全不依赖网络，请您放心使用。",
			/**8**/"如果手机丢失，请联系手机风云令已经绑定的商户，进行解绑操作。", 
			/**9**/"如果风云令的动态口令总是验证失败，有可能是您的手机时间与服务器时间不同步，这时请进入【设置】-【时间校准】通过“自动校准”按钮进行时间校准即可；如果您修改过手机时间，请及时做时间的自动校准。自动校准无需用户做任何设置操作，只需点击按钮即可。如果进行时间校准后还是验证失败，则可能是其他因素导致，这时请先到【淘宝网】的个人安全中心（http://110.taobao.com）解绑风云令，然后对风云令进行重新绑定！",
			/**10**/"如果您有任何问题或者好的意见和建议，可以通过【设置】-【意见反馈】功能告诉我们，也可以去我们的官方博客给我们留言，我们会积极回答您提出的问题并认真听取您的意见和建议，让我们一起把风云令打造的更加完善。",
			/**11**/"任何阿里云以及和阿里云合作的商家，绝不会以任何形式向您索要动态口令，如果有人冒充淘宝客服人员向您索要动态口令等信息，此人肯定是骗子或盗号分子，千万不要泄露您的动态口令和账户信息，而且此时您的账户密码可能已经泄露，请您及时去淘宝网修改您的密码。如果因为您将动态口令告知他人而导致的账户丢失或任何权益受损，后果由您个人承担。\n"
			+"如果有任何疑问，请咨询阿里云客服：0000-00000000" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws an
		// exception.
		setFullscreen();
		setContentView(R.layout.showinfo);
		backBtn = (Button) this.findViewById(R.id.about_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Ends this activity, so the user returns to whichever screen launched it.
				finish();
			}
		});

		infoContent = (TextView) this.findViewById(R.id.info_content);
		infoTitle = (TextView) this.findViewById(R.id.helpInfo_title);
		Bundle bundle = this.getIntent().getExtras();
		// The caller must pass flag as a decimal string from 0 to 11; for example, "3" selects the
		// fourth entry.
		infoContent.setText(contentArray[Integer.parseInt(bundle.getString("flag"))]);
		infoTitle.setText(bundle.getString("title"));
	}

	public void setFullscreen() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
