/*
 * Shows the help text for one deposit method, chosen by the PayType string extra. The CC type
 * fills a single standalone text view. BC, LB and QQ instead fill numbered text rows and make
 * their enclosing row layouts visible: four rows for BC, three for LB and five for QQ. A missing
 * or unknown type changes nothing and leaves the screen as inflated.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class DepositDescriptionActivity extends AppCompatActivity {

    private ImageView backButton;
    /**
     * descriptionView0 stands alone and is used only for CC. Views 1 to 5 sit inside
     * descriptionLayout1 to 5, and for those rows visibility is switched on the layouts, not on
     * the text views.
     */
    private TextView descriptionView0;
    private TextView descriptionView1;
    private TextView descriptionView2;
    private TextView descriptionView3;
    private TextView descriptionView4;
    private TextView descriptionView5;
    private LinearLayout descriptionLayout1;
    private LinearLayout descriptionLayout2;
    private LinearLayout descriptionLayout3;
    private LinearLayout descriptionLayout4;
    private LinearLayout descriptionLayout5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_description);

        backButton = (ImageView)findViewById(R.id.depositDesc_imageView_back);
        descriptionView0 = (TextView)findViewById(R.id.depositDesc_textView_desc0);
        descriptionView1 = (TextView)findViewById(R.id.depositDesc_textView_desc1);
        descriptionView2 = (TextView)findViewById(R.id.depositDesc_textView_desc2);
        descriptionView3 = (TextView)findViewById(R.id.depositDesc_textView_desc3);
        descriptionView4 = (TextView)findViewById(R.id.depositDesc_textView_desc4);
        descriptionView5 = (TextView)findViewById(R.id.depositDesc_textView_desc5);
        descriptionLayout1 = (LinearLayout)findViewById(R.id.depositDesc_LLayout_desc1);
        descriptionLayout2 = (LinearLayout)findViewById(R.id.depositDesc_LLayout_desc2);
        descriptionLayout3 = (LinearLayout)findViewById(R.id.depositDesc_LLayout_desc3);
        descriptionLayout4 = (LinearLayout)findViewById(R.id.depositDesc_LLayout_desc4);
        descriptionLayout5 = (LinearLayout)findViewById(R.id.depositDesc_LLayout_desc5);

        String payType = "";
        // A null extra is mapped to "" because a switch on a null String throws
        // NullPointerException.
        if(getIntent().getStringExtra("PayType") == null){
            payType = "";
        }else{
            payType = getIntent().getStringExtra("PayType");
        }

        switch(payType){
            // CC sets visibility on the text view itself because it has no row layout around it.
            case "CC":
                descriptionView0.setText(getResources().getString(R.string.payment_description_CC_content));
                descriptionView0.setVisibility(View.VISIBLE);
                break;
            // Each row's text is set before its layout is made visible. A type touches only as
            // many rows as it uses, so BC never touches row 5.
            case "BC":
                descriptionView1.setText(getResources().getString(R.string.payment_description_BC_content_1));
                descriptionView2.setText(getResources().getString(R.string.payment_description_BC_content_2));
                descriptionView3.setText(getResources().getString(R.string.payment_description_BC_content_3));
                descriptionView4.setText(getResources().getString(R.string.payment_description_BC_content_4));
                descriptionLayout1.setVisibility(View.VISIBLE);
                descriptionLayout2.setVisibility(View.VISIBLE);
                descriptionLayout3.setVisibility(View.VISIBLE);
                descriptionLayout4.setVisibility(View.VISIBLE);
                break;
            case "LB":
                descriptionView1.setText(getResources().getString(R.string.payment_description_LB_content_1));
                descriptionView2.setText(getResources().getString(R.string.payment_description_LB_content_2));
                descriptionView3.setText(getResources().getString(R.string.payment_description_LB_content_3));
                descriptionLayout1.setVisibility(View.VISIBLE);
                descriptionLayout2.setVisibility(View.VISIBLE);
                descriptionLayout3.setVisibility(View.VISIBLE);
                break;
            // QQ is the only type that fills row 5.
            case "QQ":
                descriptionView1.setText(getResources().getString(R.string.payment_description_QQ_content_1));
                descriptionView2.setText(getResources().getString(R.string.payment_description_QQ_content_2));
                descriptionView3.setText(getResources().getString(R.string.payment_description_QQ_content_3));
                descriptionView4.setText(getResources().getString(R.string.payment_description_QQ_content_4));
                descriptionView5.setText(getResources().getString(R.string.payment_description_QQ_content_5));
                descriptionLayout1.setVisibility(View.VISIBLE);
                descriptionLayout2.setVisibility(View.VISIBLE);
                descriptionLayout3.setVisibility(View.VISIBLE);
                descriptionLayout4.setVisibility(View.VISIBLE);
                descriptionLayout5.setVisibility(View.VISIBLE);
                break;
            // Unknown types, including the "" used for a missing extra, set no text and reveal no
            // rows.
            default:
                break;
        }

        // Button event
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the Umeng analytics SDK can time the session on
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
