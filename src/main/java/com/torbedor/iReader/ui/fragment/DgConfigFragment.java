/*
 * Debug screen for choosing the server environment and related options, with the choices held in
 * fields of the presenter. initViews looks up the views and updateViews fills them from the
 * presenter and EnvConfig, so both must run after inflation, in that order. Radio changes write
 * urlType, topic and ignoreLogin into the presenter. The commit and reset buttons compare urlType
 * with a stored or default value and then either apply at once and finish, or ask through a dialog
 * first. Clicking the more-config tip reveals the extra sections and lets later environment
 * choices show the custom host field.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.maintab.recommend.DgConfigPresenter;
import app.core.EnvConfig;

public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements
      RadioGroup.OnCheckedChangeListener, View.OnClickListener {

   public TextView currentUrlTypeText;
   public TextView currentInfoText;
   public TextView currentPhpBaseText;
   public View simulateConfigLayout;
   public View channelConfigLayout;
   public View innerVersionLayout;
   public View customHostLayout;
   public View checkTopicLayout;
   public View moreConfigTip;
   public View resetCommitButton;
   public View commitButton;
   public EditText simulateConfigEdit;
   public EditText channelConfigEdit;
   public EditText innerVersionEdit;
   public EditText customHostEdit;
   /**
    * These four environment buttons map to urlType 1 to 4, in the order they are declared here, in
    * onCheckedChanged.
    */
   public RadioButton huiduSwitch;
   public RadioButton simulateSwitch;
   public RadioButton formalSwitch;
   public RadioButton sandboxSwitch;

   public View jumpBindPhoneLayout;
   public RadioButton jumpBindPhoneTrueButton;
   public RadioButton jumpBindPhoneFalseButton;

   public RadioButton checkTopicDebugButton;
   public RadioButton checkTopicFormalButton;

   public DgConfigFragment() {
      // The presenter is created in the constructor, so mPresenter is already set when the
      // lifecycle callbacks run.
      setPresenter(new DgConfigPresenter(this));
   }

   /**
    * Only urlType is compared; edits to text fields, topic or ignoreLogin never count as a change.
    * A reset compares against 3, the value also used as the stored default. A commit compares
    * against "LAST_URL_TYPE", which falls back to 3 when missing. For example, urlType 2 with a
    * stored 2 gives false, and commit then saves and finishes with no dialog.
    */
   private boolean isConfigChanged(boolean isReset) {
      final boolean result;
      if (isReset) {
         final int defaultType = 3;
         result = mPresenter.urlType != defaultType;
      } else {
         final SPHelperTemp spHelperTemp = SPHelperTemp.getInstance();
         final int lastUrltype = spHelperTemp.getInt("LAST_URL_TYPE", 3);
         result = mPresenter.urlType != lastUrltype;
      }

      return result;
   }

   @Override
   public void assembleToolbar() {
      mToolbar.setTitle("DG环境配置");
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // Inflating with a null parent means the container's layout params are not applied to the
      // layout's root view.
      return inflater.inflate(R.layout.activity_dgconfig, null);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // initViews must come first because updateViews writes to the fields it assigns.
      initViews();
      updateViews();
   }

   private void updateViews() {
      // A null or empty host hides the base text. A non-empty host only sets the text and leaves
      // the view's visibility as it was.
      final boolean isEmptyHost = TextUtils.isEmpty(mPresenter.customHost);
      if (isEmptyHost) {
         currentPhpBaseText.setVisibility(View.GONE);
      } else {
         currentPhpBaseText.setText(mPresenter.customHost);
      }

      currentInfoText.setText("渠道：" + mPresenter.channel + "，内部版本号：" + mPresenter.innerVersion);

      // The label comes from envNames at index urlType, and for type 2 the channel id is appended.
      // Checking a radio button in a RadioGroup also fires onCheckedChanged, so this step rewrites
      // the same urlType and updates the simulate and host layouts. A urlType outside 1 to 4
      // checks no button.
      String currentUrlType = mPresenter.envNames.get(mPresenter.urlType);
      switch (mPresenter.urlType) {
         case 1:
            huiduSwitch.setChecked(true);
            break;
         case 2:
            simulateSwitch.setChecked(true);
            currentUrlType = currentUrlType + "，通道号：" + mPresenter.configId;
            break;
         case 3:
            formalSwitch.setChecked(true);
            break;
         case 4:
            sandboxSwitch.setChecked(true);
            break;

         default:
            break;
      }

      currentUrlTypeText.setText(currentUrlType);

      // Only topicEnv values 1 and 3 check a button; any other value leaves both unchecked.
      switch (EnvConfig.topicEnv) {
         case 1:
            checkTopicDebugButton.setChecked(true);

            break;
         case 3:
            checkTopicFormalButton.setChecked(true);
            break;
         default:
            break;
      }

      if (EnvConfig.loginIgnore == true) {
         jumpBindPhoneTrueButton.setChecked(true);
      } else {
         jumpBindPhoneFalseButton.setChecked(true);
      }
   }

   private void initViews() {
      currentUrlTypeText = findViewById(R.id.current_urltype);
      currentPhpBaseText = findViewById(R.id.current_php_base);
      // setFlags replaces the paint's whole flag set, so only the dither flag remains and flags
      // such as anti-aliasing are cleared.
      currentPhpBaseText.getPaint().setFlags(Paint.DITHER_FLAG);

      currentInfoText = findViewById(R.id.current_info);

      moreConfigTip = findViewById(R.id.more_config_tip);
      resetCommitButton = findViewById(R.id.reset_commit);
      commitButton = findViewById(R.id.dg_commit);
      commitButton.setOnClickListener(this);
      moreConfigTip.setOnClickListener(this);
      resetCommitButton.setOnClickListener(this);

      final RadioGroup switchGroup = findViewById(R.id.switch_group);

      huiduSwitch = findViewById(R.id.switch_huidu);
      simulateSwitch = findViewById(R.id.switch_simulate);
      formalSwitch = findViewById(R.id.switch_formal);
      sandboxSwitch = findViewById(R.id.switch_sandbox);
      // All three radio groups share this fragment as listener, and onCheckedChanged tells them
      // apart by the checked id alone.
      switchGroup.setOnCheckedChangeListener(this);

      simulateConfigLayout = findViewById(R.id.simulate_confiture_layout);

      simulateConfigEdit = findViewById(R.id.simulate_configure_edit);

      channelConfigLayout = findViewById(R.id.channel_confiture);
      channelConfigEdit = findViewById(R.id.channnel_configure_edit);
      innerVersionLayout = findViewById(R.id.inner_version_config);
      innerVersionEdit = findViewById(R.id.inner_version_edit);
      customHostLayout = findViewById(R.id.custom_host);
      customHostEdit = findViewById(R.id.custom_host_edit);
      checkTopicLayout = findViewById(R.id.check_topic_layout);
      jumpBindPhoneLayout = findViewById(R.id.jump_bind_phone_layout);
      jumpBindPhoneTrueButton = findViewById(R.id.jump_bind_phone_true);
      jumpBindPhoneFalseButton = findViewById(R.id.jump_bind_phone_false);
      checkTopicDebugButton = findViewById(R.id.check_topic_debug);
      checkTopicFormalButton = findViewById(R.id.check_topic_fomal);

      final RadioGroup checkTopicGroup = findViewById(R.id.check_topic_group);
      checkTopicGroup.setOnCheckedChangeListener(this);

      final RadioGroup jumpBindPhoneGroup = findViewById(R.id.jump_bind_phone_group);
      jumpBindPhoneGroup.setOnCheckedChangeListener(this);
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      // The group argument is ignored, so the ids must differ across groups. For types 1, 2 and 4
      // the host layout is shown only once the more tip is GONE, that is, after it was clicked.
      // Type 3 hides the host layout in every case.
      switch (checkedId) {
         case R.id.switch_huidu:
            mPresenter.urlType = 1;
            simulateConfigLayout.setVisibility(View.GONE);

            if (moreConfigTip.getVisibility() == View.GONE) {
               customHostLayout.setVisibility(View.VISIBLE);
            }

            break;

         case R.id.switch_simulate:
            mPresenter.urlType = 2;
            simulateConfigLayout.setVisibility(View.VISIBLE);

            if (moreConfigTip.getVisibility() == View.GONE) {
               customHostLayout.setVisibility(View.VISIBLE);
            }


            break;

         case R.id.switch_formal:
            mPresenter.urlType = 3;
            simulateConfigLayout.setVisibility(View.GONE);
            customHostLayout.setVisibility(View.GONE);
            break;

         case R.id.switch_sandbox:
            mPresenter.urlType = 4;
            simulateConfigLayout.setVisibility(View.GONE);
            if (moreConfigTip.getVisibility() == View.GONE) {
               customHostLayout.setVisibility(View.VISIBLE);
            }

            break;
         case R.id.check_topic_debug:
            mPresenter.topic = 1;
            break;
         case R.id.check_topic_fomal:
            mPresenter.topic = 3;
            break;
         case R.id.jump_bind_phone_false:
            mPresenter.ignoreLogin = false;
            break;
         case R.id.jump_bind_phone_true:
            mPresenter.ignoreLogin = true;
            break;
         default:
            break;
      }
   }

   private void showApplyConfigDialog(final boolean isSave) {
      // On either confirmed path the presenter applies the change but the fragment is not
      // finished, unlike the direct paths in onClick.
      APP.showDialog("温馨提示", getString(R.string.alert_applyconfig), new IDefaultFooterListener() {
         @Override
         public void onEvent(int what, Object obj) {
            // EVENT_CLOSE does nothing, and only EVENT_RIGHT applies. isSave selects save or clear.
            if (what == AlertDialogController.EVENT_CLOSE) {
               return;
            }
            if (what == AlertDialogController.EVENT_RIGHT) {
               if (isSave) {
                  // The four edit texts are passed as strings in this order: simulate config,
                  // channel, inner version, custom host.
                  mPresenter.saveConfig(simulateConfigEdit.getText().toString(),
                        channelConfigEdit.getText().toString(),
                        innerVersionEdit.getText().toString(),
                        customHostEdit.getText().toString());
               } else {
                  mPresenter.clearConfig();
               }
            }
         }
      }, null);
   }

   @Override
   public void onClick(View view) {
      // A commit asks first only if urlType differs from the stored last type. Otherwise it saves
      // all fields and closes the screen at once.
      if (view == commitButton) {
         boolean isConfigChanged = isConfigChanged(false);
         if (isConfigChanged) {
            showApplyConfigDialog(true);
         } else {
            mPresenter.saveConfig(simulateConfigEdit.getText().toString(),
                  channelConfigEdit.getText().toString(),
                  innerVersionEdit.getText().toString(),
                  customHostEdit.getText().toString());

            finish();
         }
      } else if (view == resetCommitButton) {
         // A reset asks first only if urlType differs from 3. Otherwise it clears the config and
         // closes the screen.
         boolean isConfigChanged = isConfigChanged(true);

         if (isConfigChanged) {
            showApplyConfigDialog(false);
         } else {
            mPresenter.clearConfig();
            finish();
         }
      } else if (view == moreConfigTip) {
         // The tip hides itself, and its GONE state is the condition onCheckedChanged uses to show
         // the host field for non-formal environments.
         moreConfigTip.setVisibility(View.GONE);

         channelConfigLayout.setVisibility(View.VISIBLE);
         innerVersionLayout.setVisibility(View.VISIBLE);
         customHostLayout.setVisibility(View.VISIBLE);
         checkTopicLayout.setVisibility(View.VISIBLE);
         jumpBindPhoneLayout.setVisibility(View.VISIBLE);
      }
   }
}
