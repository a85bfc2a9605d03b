/*
 * Controls a matrix switch over a line-based text protocol carried by TcpClient, with pages for
 * routing inputs to outputs, calling and saving scenes, looping scenes, network settings and
 * renaming ports. ConnectTask creates the connection on a background thread and hands each reply
 * to onProgressUpdate on the UI thread. There it parses routing state, network values, beeper
 * state and JSON name lists. A device-name message to the static mHandler sets the matrix size
 * from keywords in the name and rebuilds the routing and naming grids. Port and scene names live
 * in a SharedPreferences file named after the device, read through a small cache in readData that
 * storageData and dataReset clear, and button clicks build commands ending in a carriage return
 * and send them through mTcpClient.
 */
package com.lordetec.switches;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lordetec.switches.ui.home.MyGridView;
import com.lordetec.switches.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Holds labels appended by new_matrix_view, one per port.
     */
    private List<String> data;
    /**
     * Assigned on ConnectTask's background thread, so it can still be null when UI callbacks run;
     * the delayed senders check for that before sending.
     */
    private TcpClient mTcpClient;

    private int[] m_inputs = null;
    private int[] m_outputs = null;
    private int[] mSceneCall = null;
    private int[] mSceneSave = null;

    /**
     * 1-based input number used in the SW and SWALL commands. It is -1 after a reset, which means
     * no input is chosen and makes the one-to-many and one-to-all actions show a toast instead of
     * sending.
     */
    private int m_curInput = 1;
    private int m_oldInput = -1;
    private Object mOutputTag = 111;

    private Context mContext = null;
    private ListView mList = null;
    private PopupWindow popupMenu = null;

    /**
     * Ports per side of the matrix. It starts at 8 and is replaced by the size taken from the
     * device name in mHandler.
     */
    private int mSwitchNumber = 8;

    private LinearLayout mSettingBtn = null;
    private View mSwitchBtnlayout = null;
    private View mChangetextlayout = null;

    private RelativeLayout mMainLayout = null;
    private RelativeLayout mSwitchLayout = null;
    private RelativeLayout mChangeLayout = null;

    private Button mMenuSwitchSetting = null;
    private Button mMenuSetIP = null;
    private Button mMenuScene = null;
    private Button mMenuSetNetWork = null;
    private Button mMenuSceneLoop = null;
    private Button mMenuChangeName = null;

    private CustomDialog.Builder mCustomDialog = null;
    private CustomDialog mConnectDialog = null;

    private AlertDialog mSceneDialog = null;
    private AlertDialog.Builder mSceneDialogBuilder = null;
    private ArrayAdapter<String> mSceneChooseAdapter = null;

    /**
     * Mirrors the device beeper; onClickVoiceBtn flips it and BeepEn replies overwrite it.
     */
    private Boolean mVoiceStatus = false;
    /**
     * Holds one value per loop row under the keys "scene0" to "scene15" and "timer0" to "timer15".
     */
    private SharedPreferences mSceneLoop_SP = null;

    /**
     * Page shown: 1 routing, 3 scene call, 4 network, 5 scene loop, 6 name editing. setMenuView
     * maps each number to one container, and onConfigurationChanged restores the page from this
     * value.
     */
    private int mSelectMenuItem = 1;

    /**
     * Created once by showLoadingDialog and reused; dismissed when a device name or a TCP error
     * message arrives.
     */
    private Dialog mProgressDialog;

    //输入输出按键组
    private MyGridView mInputGrid = null;
    private MyGridView mOutputGrid = null;

    /**
     * Spinner ids for the 16 scene-loop rows. Index i lines up with scene_loop_time[i] and with
     * the preference keys ending in i.
     */
    private int[] mSceneChoose = {
            R.id.scene_choose1,
            R.id.scene_choose2,
            R.id.scene_choose3,
            R.id.scene_choose4,
            R.id.scene_choose5,
            R.id.scene_choose6,
            R.id.scene_choose7,
            R.id.scene_choose8,
            R.id.scene_choose9,
            R.id.scene_choose10,
            R.id.scene_choose11,
            R.id.scene_choose12,
            R.id.scene_choose13,
            R.id.scene_choose14,
            R.id.scene_choose15,
            R.id.scene_choose16,
    };

    /**
     * Duration field ids, aligned row by row with mSceneChoose.
     */
    private int[] scene_loop_time = {
            R.id.time1,
            R.id.time2,
            R.id.time3,
            R.id.time4,
            R.id.time5,
            R.id.time6,
            R.id.time7,
            R.id.time8,
            R.id.time9,
            R.id.time10,
            R.id.time11,
            R.id.time12,
            R.id.time13,
            R.id.time14,
            R.id.time15,
            R.id.time16,
    };

    /**
     * Per-port selection flags, 1 for selected and 0 for not, indexed from 0. setSwitchButton
     * replaces both arrays with new ones of the matrix size, so after that they have equal length.
     */
    private int[] mOutputBtn = new int[8];
    private int[] mInputBtn = new int[8];

    /**
     * Only the length of these arrays matters: it sets how many cells the name adapters draw. The
     * scene array is set to 16 entries in initChangeNameView.
     */
    private int[] mInnametext = new int[8];
    private int[] mOutnametext = new int[8];
    private int[] mScenenametext = new int[8];

    /**
     * Current names, rebuilt from preferences by the adapters and the update methods; the focus
     * listeners edit entries in place and save the whole array back.
     */
    private String[] myInnameArray = null;
    private String[] myOutnameArray = null;
    private String[] myScenenameArray = null;

    private InputAdapter mInputAdapter = null;
    private OutputAdapter mOutputAdapter = null;

    private InnameAdapter mInnameAdapter = null;
    private OutnameAdapter mOutnameAdapter = null;
    private ScenenameAdapter mScenenameAdapter = null;

    private MyGridView mInnameGrid = null;
    private MyGridView mOutnameGrid = null;
    private MyGridView mScenenameGrid = null;

    /**
     * 0-based position of the highlighted input cell, shared by every adapter's changeState; -1
     * highlights none.
     */
    private int selectorPosition = 0;

    //名字设置监听
    private String devicesName = "test88";
    /**
     * storageData writes through this handle, while readData opens the file called devicesName.
     * Both must refer to the same file, so they are reassigned together when the device changes.
     */
    private SharedPreferences mChangeName_SP = null;
    /**
     * Stays false until the device's in_name JSON reply has been parsed. While it is false, name
     * edits are only saved locally and are not sent to the device.
     */
    private boolean name_sync_en = false;
    //声明名字缓存变量
    private String dataDevName = null;
    /**
     * These arrays cache the last lists readData returned, valid only for the name held in
     * dataDevName; dataReset clears them.
     */
    private String[] dataOutName = null;
    private String[] datainName = null;
    private String[] dataSceneName = null;

    //注册handle的事件
    public static Handler mHandler = null;
    /**
     * Values of Message.what that mHandler acts on; any other value is ignored.
     */
    public static final int MSG_TCP_ERROR = 10001;
    public static final int MSG_TCP_DEVICESNAME = 10002;

    /**
     * One entry per output from the latest SWS reply: SWS_out[i] is the input number routed to
     * output i+1. For " 2 1 2" it holds [2, 1, 2]. It is null until a reply arrives and is cleared
     * again by getDevicesName.
     */
    public static int[] SWS_out = null;//灯亮的灯珠

    //矩阵初始化
    private void new_matrix_view(int SwitchNumber){
        // Rebuilds the routing grid and the name grid for SwitchNumber ports, then appends one
        // localized output label per port to data.
        setSwitchButton(SwitchNumber);
        initChangeNameView(SwitchNumber);
        for (int m = 1; m <= SwitchNumber;m++) {//初始化切换串口默认内容
            data.add(getString(R.string.output) + m);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d("activity_main", "activity_main: ");
        setContentView(R.layout.activity_main);
        // Must be opened before initView, because initSceneLoopView reads the saved loop rows from
        // it.
        mSceneLoop_SP = getSharedPreferences("SceneLoop", Context.MODE_PRIVATE);
        initView();
        new ConnectTask().execute("");//连接服务器

        //下载灯状态
        mList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after start and asks the device for its current routing; the SWS
                // reply is parsed in onProgressUpdate.
                if(mTcpClient != null)
                    mTcpClient.sendMessage("GetSW\r");
            }
        }, 500);

        //根据设备信息来初始化矩阵
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after start: it sends PING and the name requests, then builds the
                // grids at the current size, which is still the default 8 unless a device name has
                // already arrived.
                getDevicesName();
                new_matrix_view(mSwitchNumber);
            }
        }, 100);

        // Opened under the default device name until MSG_TCP_DEVICESNAME supplies the real one.
        mChangeName_SP = getSharedPreferences(devicesName, Context.MODE_PRIVATE);

        //消息监听
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    // A connection failure closes the loading dialog and shows the connect dialog
                    // again.
                    case MSG_TCP_ERROR:
                        Toast.makeText(getApplicationContext(), getString(R.string.no_devices), Toast.LENGTH_SHORT).show();
                        if(mProgressDialog != null && mProgressDialog.isShowing()){
                            mProgressDialog.dismiss();
                        }

                        ShowConnectDialog();
                    break;

                    // msg.obj must be a String. The cache is cleared first, so readData does not
                    // serve names from the previous device.
                    case MSG_TCP_DEVICESNAME:
                        dataReset();
                        devicesName = (String)msg.obj;

                        //切换设备的时候，读取不同的设备名字缓存
                        mChangeName_SP = getSharedPreferences(devicesName, Context.MODE_PRIVATE);

                        // For the new device, the beeper state is queried after 800 ms and the
                        // routing after 500 ms.
                        getVoiceStatus();

                        //下载灯状态
                        mList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mTcpClient != null)
                                    mTcpClient.sendMessage("GetSW\r");
                            }
                        }, 500);

                        //按设备名里的型号关键字确定矩阵大小
                        if(devicesName.contains("144")){
                            // The order of the tests matters: "144" is tested before the "44" case
                            // because a name containing 144 also contains 44. A name containing
                            // 3232 gives 32 ports a side. A name that matches no keyword keeps the
                            // previous size.
                            mSwitchNumber = 144;
                        }else if(devicesName.contains("88")){
                            mSwitchNumber = 8;
                        }else if(devicesName.contains("1616")){
                            mSwitchNumber = 16;
                        }else if(devicesName.contains("3232")){
                            mSwitchNumber = 32;
                        }else if(devicesName.contains("3636")){
                            mSwitchNumber = 36;
                        }else if(devicesName.contains("7272")){
                            mSwitchNumber = 72;
                        }else if(devicesName.contains("44") || devicesName.contains("0404")){
                            // Reached only when no earlier keyword matched; a name holding 0404
                            // gives 4 ports a side.
                            mSwitchNumber = 4;
                        }
                        // Rebuilding replaces the grids and reallocates the selection arrays, so
                        // any earlier selection is lost.
                        new_matrix_view(mSwitchNumber);
                        if(mProgressDialog != null && mProgressDialog.isShowing()){
                            mProgressDialog.dismiss();
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Builds the activity's views and dialogs. It runs from onCreate and again after
     * setContentView in onConfigurationChanged, so each call creates a fresh popup, dialogs and
     * adapters bound to the current layout.
     */
    private void initView(){

        Log.d("Child", "initView: "+ LoginActivity.isChild);
        mSceneDialogBuilder = new AlertDialog.Builder(this);

        mMainLayout = findViewById(R.id.container);
        mSwitchLayout = findViewById(R.id.switch_layout);
        mChangeLayout = findViewById(R.id.name_layout);

        //切换大模块初始化
        setSwitchButton(mSwitchNumber);
        //名字更改初始化
        initChangeNameView(mSwitchNumber);
        // Fills the scene id tables, which updateSceneName and the background resets read later.
        initSceneView();

        // A new list is created on every initView; new_matrix_view appends to it afterward.
        data = new ArrayList<String>();
        mList = findViewById(R.id.mList);

        mSettingBtn = findViewById(R.id.menu_item);

        int popMenuwidth = (int) getResources().getDimension(R.dimen.pop_menu_width);
        int popMenuheight = (int) getResources().getDimension(R.dimen.pop_menu_height);

        View inflate = LayoutInflater.from(this).inflate((R.layout.pop), null, false);
        // setFocusable(false) right after the constructor overrides the focusable flag passed to
        // it, so the popup ends up non-focusable.
        popupMenu = new PopupWindow(inflate, popMenuwidth, popMenuheight, true);
        popupMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg));
        popupMenu.setFocusable(false);
        mSettingBtn.setOnClickListener(this);

        // Child accounts get only the routing, connect and scene entries. The network, loop and
        // rename entries are hidden and get no click listener.
        if(!LoginActivity.isChild){
            mMenuSwitchSetting = inflate.findViewById(R.id.menu_switch_setting) ;
            mMenuSetIP = inflate.findViewById(R.id.menu_set_ip) ;
            mMenuScene = inflate.findViewById(R.id.menu_scene) ;
            mMenuSetNetWork = inflate.findViewById(R.id.menu_set_network) ;
            mMenuSceneLoop = inflate.findViewById(R.id.menu_scene_loop) ;
            mMenuChangeName = inflate.findViewById(R.id.menu_change_name);

            mMenuSwitchSetting.setOnClickListener(this);
            mMenuSetIP.setOnClickListener(this);
            mMenuScene.setOnClickListener(this);
            mMenuSetNetWork.setOnClickListener(this);
            mMenuSceneLoop.setOnClickListener(this);
            mMenuChangeName.setOnClickListener(this);
        }else{
            mMenuSwitchSetting = inflate.findViewById(R.id.menu_switch_setting) ;
            mMenuSetIP = inflate.findViewById(R.id.menu_set_ip) ;
            mMenuScene = inflate.findViewById(R.id.menu_scene) ;
            mMenuSetNetWork = inflate.findViewById(R.id.menu_set_network) ;
            mMenuSceneLoop = inflate.findViewById(R.id.menu_scene_loop) ;
            mMenuChangeName = inflate.findViewById(R.id.menu_change_name);

            mMenuSwitchSetting.setOnClickListener(this);
            mMenuSetIP.setOnClickListener(this);
            mMenuScene.setOnClickListener(this);
            mMenuSetNetWork.setVisibility(View.GONE);
            mMenuSceneLoop.setVisibility(View.GONE);
            mMenuChangeName.setVisibility(View.GONE);
        }


        // The builder is kept so that ShowConnectDialog can set its title and buttons and create a
        // new dialog each time.
        mCustomDialog = new CustomDialog.Builder(this);
        mConnectDialog = mCustomDialog.create();

        // Needs the spinners and time fields of activity_main, so it has to run after
        // setContentView.
        initSceneLoopView();

        // An empty stored "ip" value means no address has been saved. In that case the connect
        // dialog opens instead of the loading dialog.
        SharedPreferences ip = getSharedPreferences("ConnectIP", Context.MODE_PRIVATE);

        String SERVER_IP = ip.getString("ip","");

        //显示连接矩阵的提示
        if (SERVER_IP != null && SERVER_IP.length() > 0) {
            showLoadingDialog(getString(R.string.devices_connecting));
        } else {
            ShowConnectDialog();
        }
    }

    /**
     * Replaces the name-editing page with a freshly inflated one holding port input cells, port
     * output cells and 16 scene cells. The previous inflated view is detached from its parent
     * before the new one is added, so repeated calls do not stack layouts.
     */
    private void initChangeNameView(int port){

        LayoutInflater mSwitchViewInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if (mChangetextlayout != null) {  //已有的布局先从父布局中移除
            ViewGroup parent = (ViewGroup) mChangetextlayout.getParent();
            if (parent != null) {
                parent.removeView(mChangetextlayout);
            }
        }

        //移除原有的名字布局
        mMainLayout.removeView(mChangeLayout);

        mChangetextlayout = mSwitchViewInflater.inflate(R.layout.activity_change_name,null);   //将自己所画的布局引入

        mMainLayout.addView(mChangetextlayout);  //添加自己所画的布局

        mInnameGrid = mChangetextlayout.findViewById(R.id.inname_text);
        mOutnameGrid = mChangetextlayout.findViewById(R.id.outname_text);
        mScenenameGrid = mChangetextlayout.findViewById(R.id.scenename_text);

        //按键初始化
        mInnametext = new int [port];
        mOutnametext = new int [port];
        mScenenametext = new int [16];

        // Each adapter draws as many cells as its array has entries.
        mInnameAdapter = new InnameAdapter(this, mInnametext);
        mOutnameAdapter = new OutnameAdapter(this, mOutnametext);
        mScenenameAdapter = new ScenenameAdapter(this, mScenenametext);

        mInnameGrid.setAdapter(mInnameAdapter);
        mOutnameGrid.setAdapter(mOutnameAdapter);
        mScenenameGrid.setAdapter(mScenenameAdapter);

        // Invisible rather than gone until chosen, so that the grids are laid out and their
        // adapters store the default names.
        if(mSelectMenuItem != 6){
            mChangetextlayout.setVisibility(View.INVISIBLE);
        }else{
            mChangetextlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has no bounds check, unlike setOutputSel, so position must be below the matrix size.
     */
    public void setInputSel(int position, int status) {
        mInputBtn[position] = status;
    }
    /**
     * Positions beyond the array are ignored. This covers an SWS_out list longer than the current
     * matrix when InputAdapter copies it.
     */
    public void setOutputSel(int position, int status) {
        if (position < mOutputBtn.length)
            mOutputBtn[position] = status;
    }
    /**
     * Positions beyond the array read as 0, which means unselected.
     */
    public int getOutputSel(int position) {
        if (position < mOutputBtn.length)
            return mOutputBtn[position];
        else
            return 0;
    }
    /**
     * Clears every input flag; InputAdapter sets the flag of the highlighted cell again when it
     * draws it.
     */
    private void resetInputView() {
        mInputAdapter.notifyDataSetChanged();

        for (int i = 0; i < mInputBtn.length; i++) {
            mInputBtn[i] = 0;
        }
    }

    /**
     * Clears every output selection and requests a redraw of the output grid.
     */
    private void resetOutputView() {
        mOutputAdapter.notifyDataSetChanged();
        for (int i = 0; i < mOutputBtn.length; i++) {
            mOutputBtn[i] = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //application配置修改
        LanguageUtil.applyLanguage(mContext, LanguageUtil.getLanguage());
        //界面重启
        popupMenu.dismiss();
        // The whole layout is replaced, so initView must run again to rebind every view reference.
        setContentView(R.layout.activity_main);

        initView();

        // Both posts run 200 ms later, after initView has rebuilt the views they use; one asks the
        // device for names, and the other shows the page saved in mSelectMenuItem.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDevicesName();
            }
        }, 200);

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setMenuView(mSelectMenuItem);
            }
        }, 200);
    }

    /**
     * Index i in both tables stands for scene i+1, which is the number that onClickSceneCall and
     * onClickSceneSave send.
     */
    private void initSceneView(){

        mSceneCall = new int[] {
            R.id.scene_call1,
            R.id.scene_call2,
            R.id.scene_call3,
            R.id.scene_call4,
            R.id.scene_call5,
            R.id.scene_call6,
            R.id.scene_call7,
            R.id.scene_call8,
            R.id.scene_call9,
            R.id.scene_call10,
            R.id.scene_call11,
            R.id.scene_call12,
            R.id.scene_call13,
            R.id.scene_call14,
            R.id.scene_call15,
            R.id.scene_call16,
        };

        mSceneSave = new int[] {
                R.id.save_scene1,
                R.id.save_scene2,
                R.id.save_scene3,
                R.id.save_scene4,
                R.id.save_scene5,
                R.id.save_scene6,
                R.id.save_scene7,
                R.id.save_scene8,
                R.id.save_scene9,
                R.id.save_scene10,
                R.id.save_scene11,
                R.id.save_scene12,
                R.id.save_scene13,
                R.id.save_scene14,
                R.id.save_scene15,
                R.id.save_scene16,
        };

    }

    /**
     * Fills the shared scene adapter from R.array.scene_array and restores each of the 16 loop
     * rows from mSceneLoop_SP. With nothing stored, row 3 selects entry 3 and its time field stays
     * empty, because a stored time of 0 is not shown.
     */
    private void initSceneLoopView(){

        mSceneChooseAdapter = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item);

        String[] level = getResources().getStringArray(R.array.scene_array);
        for (int i = 0; i < level.length; i++) {
            mSceneChooseAdapter.add(level[i]);
        }
        mSceneChooseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Every spinner shares one adapter, so updateSceneName renames the entries of all of them
        // at once.
        for(int i=0;i<mSceneChoose.length;i++){

            Spinner spinner = findViewById(mSceneChoose[i]);
            spinner.setAdapter(mSceneChooseAdapter);
            if(mSceneLoop_SP != null){

                EditText timer = findViewById(scene_loop_time[i]);

                String scene = "scene" + i;
                String loop_timer = "timer" + i;

                int scene_select = mSceneLoop_SP.getInt(scene, i);
                int scene_timer = mSceneLoop_SP.getInt(loop_timer, 0);

                spinner.setSelection(scene_select);

                if(scene_timer > 0){
                    timer.setText(String.valueOf(scene_timer));
                }

            }else{
                spinner.setSelection(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the process right after the activity is destroyed, which also ends the connection
        // thread and any pending delayed posts.
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the connect dialog is closed here; the loading dialog is left as it is.
        if (mConnectDialog != null)
            mConnectDialog.dismiss();
    }

    /**
     * Replaces the routing page with a new switch_buttons view holding input and output grids of
     * SwitchNumber cells, detaching the previous view first. Both flag arrays are reallocated
     * here, which drops every selection, so the adapters are recreated to use the new arrays.
     */
    private void setSwitchButton(int SwitchNumber ){
        LayoutInflater mSwitchViewInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if (mSwitchBtnlayout != null) {  //已有的布局先从父布局中移除
            ViewGroup parent = (ViewGroup) mSwitchBtnlayout.getParent();
            if (parent != null) {
                parent.removeView(mSwitchBtnlayout);
            }
        }

        //移除原有的切换布局
        mMainLayout.removeView(mSwitchLayout);

        mSwitchBtnlayout = mSwitchViewInflater.inflate(R.layout.switch_buttons,null);   //将自己所画的布局引入

        mMainLayout.addView(mSwitchBtnlayout);  //添加自己所画的布局

        mInputGrid = mSwitchBtnlayout.findViewById(R.id.input_btn);
        mOutputGrid = mSwitchBtnlayout.findViewById(R.id.output_btn);

        //按键初始化
        mInputBtn = new int [SwitchNumber];
        mOutputBtn = new int [SwitchNumber];

        // Both adapters receive mOutputBtn. InputAdapter uses its array only for the cell count,
        // and both flag arrays have SwitchNumber entries.
        mInputAdapter = new InputAdapter(this, mOutputBtn);
        mOutputAdapter = new OutputAdapter(this, mOutputBtn);

        mInputGrid.setAdapter(mInputAdapter);
        mOutputGrid.setAdapter(mOutputAdapter);

        // Tapping input cell p highlights it through the shared selectorPosition, marks its flag,
        // stores p+1 as the current input for the SW commands and clears all output flags.
        mInputGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mInputAdapter.changeState(position);
                selectorPosition = position;
                setInputSel(position,1);
                m_curInput = position + 1;
                resetOutputView();
                popupMenu.dismiss();
            }
        });

        // This view is visible only on page 1; on any other page it is GONE.
        if(mSelectMenuItem != 1){
            mSwitchBtnlayout.setVisibility(View.GONE);
        }else{
            mSwitchBtnlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is created on first use and reused after that; each call only replaces its text
     * and shows it again.
     */
    private void showLoadingDialog(String loadingText){
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this,R.style.progress_dialog);
            mProgressDialog.setContentView(R.layout.loading_dialog);
            mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        TextView loadingmsg = mProgressDialog.findViewById(R.id.id_tv_loadingmsg);
        loadingmsg.setText(loadingText);
        mProgressDialog.show();
    }

    // 发送功能检测信息
    private void getDevicesName() {

        // PING goes out at once, and the three name requests follow at 50, 120 and 180 ms, so they
        // leave in the order inputs, outputs, scenes.
        if(mTcpClient != null){
            mTcpClient.sendMessage("PING\r");
        }

        // Stops name edits from reaching the device until the new in_name reply arrives, and drops
        // the lit outputs of the previous device.
        name_sync_en = false;
        SWS_out = null;//灯亮的灯珠标志清空

        dataReset();//清空数据缓存

        getInName();
        getOutName();
        getSceneName();

    }

    //切换设备时，读取输入名字
    private void getInName() {

        // The reply, which starts with ~WEB-INFO:{"in_name", is handled in onProgressUpdate.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTcpClient != null){
                    mTcpClient.sendMessage("@WEB-INFO:in_name=0\r");
                }
            }
        }, 50);

    }

    //切换设备时，读取输出名字
    private void getOutName() {

        // The reply, which starts with ~WEB-INFO:{"out_name", is handled in onProgressUpdate.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTcpClient != null){
                    mTcpClient.sendMessage("@WEB-INFO:out_name=0\r");
                }
            }
        }, 120);

    }

    //切换设备时，读取场景名字
    private void getSceneName() {

        // The scene names come back in a reply starting with ~WEB-INFO:{"head", whose s_port list
        // onProgressUpdate reads.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTcpClient != null){
                    mTcpClient.sendMessage("@WEB-INFO:scene=0\r");
                }
            }
        }, 180);

    }

    /**
     * Hides the six page containers. setMenuView calls this first and then shows at most one of
     * them.
     */
    public void hideAllPages(){
        int[] page_id = {
                R.id.switch_btns,
                R.id.scene_call,
                R.id.mList,
                R.id.network_set,
                R.id.scene_loop,
                R.id.change_name
        };

        for(int i=0;i<page_id.length;i++){
            findViewById(page_id[i]).setVisibility(View.GONE);
        }

    }

    /**
     * The dialog is rebuilt from the shared builder on every call, and any instance already
     * showing is dismissed first.
     */
    private void ShowConnectDialog(){
        if (mConnectDialog != null && mConnectDialog.isShowing()){
            mConnectDialog.dismiss();
        }

        mCustomDialog.setTitle(getResources().getString(R.string.connect_set));
        // The button labelled with the cancel string only closes the dialog.
        mCustomDialog.setPositiveButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The button labelled ok reconnects. It stops the old client before a new ConnectTask
        // replaces mTcpClient, requests names after 200 ms and switches to the routing page after
        // 220 ms.
        mCustomDialog.setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoadingDialog(getString(R.string.devices_connecting));

                //先断开原有连接，再重新连接
                mTcpClient.stopClient();
                new ConnectTask().execute("");//连接服务器

                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDevicesName();
                    }
                }, 200);

                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSelectMenuItem = 1;
                        setMenuView(mSelectMenuItem);
                    }
                }, 220);

                dialog.dismiss();
            }
        });

        mConnectDialog= mCustomDialog.create();
        mConnectDialog.show();
    }

    //切换矩阵通道按钮底色
    public void initSwitchBtnBackground(){
        // Resets the three routing mode buttons to the unselected background before the pressed
        // one is marked.
        findViewById(R.id.one_to_one).setBackground(getResources().getDrawable(R.drawable.switch_btn_bg));
        findViewById(R.id.one_to_many).setBackground(getResources().getDrawable(R.drawable.switch_btn_bg));
        findViewById(R.id.one_to_all).setBackground(getResources().getDrawable(R.drawable.switch_btn_bg));
    }

    /**
     * Unmarks all 16 scene call buttons; showSceneDialog uses it to clear the call group.
     */
    public void initSceneCallBackground(){
        for(int i=0;i < mSceneCall.length;i++){
            Button view = findViewById(mSceneCall[i]);
            view.setBackground(getResources().getDrawable(R.drawable.input_btn_bg));
        }
    }

    public void initSceneSaveBackground(){
        for(int i=0;i < mSceneSave.length;i++){
            Button view = findViewById(mSceneSave[i]);
            view.setBackground(getResources().getDrawable(R.drawable.input_btn_bg));
        }
    }

    /**
     * Draws one button per output, named from the current device's out_name list, with a
     * background that shows mOutputBtn[position]. A new view is inflated on every call; the view
     * passed in is not reused.
     */
    private class OutputAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private int item[];

        public OutputAdapter(Context context, int[] item) {
            this.item = item;
            layoutInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return item.length;
        }

        public Object getItem(int position) {
            return item[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            final View v;

            v = layoutInflater.inflate(
                    R.layout.switch_btn_view, null);

            final Button bt = v.findViewById(R.id.item_btn);

            //读取SharedPreferences里的名字数据
            if(devicesName != null){
                //判断扫描本地是否有数据，有的话设置，没的话就生成
                String[] out_name = readData(devicesName ,"out_name");
                // A stored list needs at least two entries to count, since a missing key comes
                // back from readData as a single empty entry. With no list, defaults output1 to
                // outputN are built for mSwitchNumber ports and saved, which also clears the
                // readData cache.
                if(out_name != null && out_name.length > 1){

                    myOutnameArray = new String[out_name.length];

                    for (int i = 0; i < out_name.length; i++) {
                        myOutnameArray[i] = out_name[i];
                    }

                    bt.setText(myOutnameArray[position]);
                }else{
                    myOutnameArray = new String[mSwitchNumber];
                    //初始化按钮名字
                    for (int i = 0; i < mSwitchNumber; i++) {
                        myOutnameArray[i] = "output" + String.valueOf(i+1);
                    }
                    bt.setText(myOutnameArray[position]);
                    //数据本地化
                    storageData(mChangeName_SP, "out_name" ,myOutnameArray);
                }
            }else{
                bt.setText("output" + String.valueOf(position+1));
            }

            // The selection comes from the shared flags, so a redraw after InputAdapter has set
            // them shows the routed outputs.
            int sel_status = mOutputBtn[position];//获取选择状态

            if(sel_status == 1) {
                bt.setBackgroundResource(R.drawable.input_btn_sel);
            }else{
                bt.setBackgroundResource(R.drawable.input_btn_bg);
            }

            // Toggles this output's flag and background directly, without a redraw;
            // onClickOneToManyBtn reads the flags later.
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupMenu.dismiss();
                    if (getOutputSel(position) == 1) {
                        setOutputSel(position, 0);
                        bt.setBackgroundResource(R.drawable.input_btn_bg);
                    } else {
                        bt.setBackgroundResource(R.drawable.input_btn_sel);
                        setOutputSel(position, 1);
                    }
                }
            });

            return v;
        }

    }

    /**
     * Draws one button per input, named from in_name, and highlights the cell at selectorPosition.
     * Drawing the selected cell also rewrites the output flags from SWS_out, marking each output
     * routed to that input.
     */
    public class InputAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private int item[];

        public InputAdapter(Context context, int[] item) {
            this.item = item;
            layoutInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return item.length;
        }

        public Object getItem(int position) {
            return item[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            final View v;

            v = layoutInflater.inflate(
                    R.layout.switch_btn_view, null);

            final Button bt = v.findViewById(R.id.item_btn);

            //读取SharedPreferences里的名字数据
            if(devicesName != null){

                Log.d("devicesName" + devicesName, "myInnameArray: " + (myInnameArray != null ? myInnameArray.length : 0));

                String[] in_name = readData(devicesName ,"in_name");
                // Follows the same rules as OutputAdapter: fewer than two stored entries build and
                // save the defaults input1 to inputN.
                if(in_name != null && in_name.length > 1){

                    myInnameArray = new String[in_name.length];

                    for (int i = 0; i < in_name.length; i++) {
                        myInnameArray[i] = in_name[i];
                    }

                    bt.setText(myInnameArray[position]);
                }else{
                    myInnameArray = new String[mSwitchNumber];
                    //初始化按钮名字
                    for (int i = 0; i < mSwitchNumber; i++) {
                        myInnameArray[i] = "input" + String.valueOf(i+1);
                    }
                    bt.setText(myInnameArray[position]);
                    //数据本地化
                    storageData(mChangeName_SP, "in_name" ,myInnameArray);
                }
            }else{
                bt.setText("input" + String.valueOf(position+1));
            }

            // With SWS_out [2, 1, 2] and the second input selected (position 1), outputs 1 and 3
            // get flag 1 and output 2 gets 0. With SWS_out null, the output flags are left
            // unchanged.
            if (selectorPosition == position) {
                bt.setBackgroundResource(R.drawable.input_btn_sel);
                setInputSel(position, 1);

                //选中input的同时，将对应的output亮起来
                if(SWS_out != null){
                    for(int i = 0;i < SWS_out.length;i++) {
                        if(position+1 == SWS_out[i]){
                            setOutputSel(i, 1);
                        }else{
                            setOutputSel(i, 0);
                        }
                    }
                }

            } else {
                bt.setBackgroundResource(R.drawable.input_btn_bg);
                setInputSel(position ,0);
            }
            return v;
        }

        /**
         * Moves the shared selectorPosition to pos and redraws, so the next drawing pass
         * highlights that cell.
         */
        public void changeState(int pos) {
            selectorPosition = pos;
            notifyDataSetChanged();
        }

    }

    /**
     * Draws one text cell per input with its stored name, creating and saving the defaults when
     * fewer than two names are stored.
     */
    public class InnameAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private int item[];

        public InnameAdapter(Context context, int[] item) {
            this.item = item;
            layoutInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return item.length;
        }

        public Object getItem(int position) {
            return item[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            final View v;

            v = layoutInflater.inflate(
                    R.layout.name_text_view, null);

            final TextView text = v.findViewById(R.id.item_text);

            //读取SharedPreferences里的名字数据
            if(devicesName != null){

                //SharedPreferences读取目前的值
                String[] in_name = readData(devicesName ,"in_name");
                if(in_name != null && in_name.length > 1){

                    myInnameArray = new String[in_name.length];

                    for (int i = 0; i < in_name.length; i++) {
                        myInnameArray[i] = in_name[i];
                    }

                    text.setText(myInnameArray[position]);

                }else{

                    myInnameArray = new String[mSwitchNumber];
                    //初始化按钮名字

                    for (int i = 0; i < mSwitchNumber; i++) {
                        myInnameArray[i] = "input" + String.valueOf(i+1);
                    }

                    text.setText(myInnameArray[position]);

                    //数据本地化
                    storageData(mChangeName_SP, "in_name" , myInnameArray);

                }
            }else{
                text.setText("input" + String.valueOf(position+1));
            }

            // When a cell loses focus, its text is sent to the device if syncing is on. Renaming
            // input 3 to Camera sends "@PIN-NAME:3 Camera" followed by a carriage return. The text
            // is also saved into myInnameArray and the in_name list when position is inside that
            // array.
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){

                        if(mTcpClient != null && name_sync_en == true){
                            String data = "@PIN-NAME:" + (position+1) +" "+ text.getText()+"\r";
                            mTcpClient.sendMessage(data);
                        }

                        if(myInnameArray != null && position < myInnameArray.length){
                            myInnameArray[position] = text.getText().toString();
                            //SharedPreference保存本地数据
                            storageData(mChangeName_SP, "in_name", myInnameArray);
                        }
                    }
                }
            });
            return v;
        }

        /**
         * Only updates the shared selectorPosition and redraws; these cells show no highlight.
         */
        public void changeState(int pos) {
            selectorPosition = pos;
            notifyDataSetChanged();
        }

    }

    /**
     * Works like InnameAdapter, but for output names stored under out_name.
     */
    public class OutnameAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private int item[];

        public OutnameAdapter(Context context, int[] item) {
            this.item = item;
            layoutInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return item.length;
        }

        public Object getItem(int position) {
            return item[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            final View v;

            v = layoutInflater.inflate(
                    R.layout.name_text_view, null);

            final TextView text = v.findViewById(R.id.item_text);

            //读取SharedPreferences里的名字数据
            if(devicesName != null){
                //判断扫描本地是否有数据，有的话设置，没的话就生成
                String[] out_name = readData(devicesName ,"out_name");
                if(out_name != null && out_name.length > 1){

                    myOutnameArray = new String[out_name.length];

                    for (int i = 0; i < out_name.length; i++) {
                        myOutnameArray[i] = out_name[i];
                    }

                    text.setText(myOutnameArray[position]);
                }else{

                    myOutnameArray = new String[mSwitchNumber];
                    //初始化按钮名字

                    for (int i = 0; i < mSwitchNumber; i++) {
                        myOutnameArray[i] = "output" + String.valueOf(i+1);
                    }

                    text.setText(myOutnameArray[position]);

                    //数据本地化
                    storageData(mChangeName_SP, "out_name" , myOutnameArray);
                }
            }else{
                text.setText("output" + String.valueOf(position+1));
            }

            // Sends @POUT-NAME with the 1-based output number and the new text, then saves it
            // under out_name.
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){

                        if(mTcpClient != null && name_sync_en == true){
                            String data = "@POUT-NAME:" + (position+1) +" "+ text.getText()+"\r";
                            mTcpClient.sendMessage(data);
                        }

                        if(myOutnameArray != null && position < myOutnameArray.length){
                            myOutnameArray[position] = text.getText().toString();
                            //SharedPreference保存本地数据
                            storageData(mChangeName_SP, "out_name", myOutnameArray);
                        }
                    }
                }
            });

            return v;
        }

        public void changeState(int pos) {
            selectorPosition = pos;
            notifyDataSetChanged();
        }

    }

    /**
     * Draws the 16 scene name cells from the scene_name list.
     */
    public class ScenenameAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private int item[];

        public ScenenameAdapter(Context context, int[] item) {
            this.item = item;
            layoutInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return item.length;
        }

        public Object getItem(int position) {
            return item[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            final View v;

            v = layoutInflater.inflate(
                    R.layout.name_text_view, null);

            final TextView text = v.findViewById(R.id.item_text);

            //读取SharedPreferences里的名字数据
            if(devicesName != null){

                //判断扫描本地是否有数据，有的话设置，没的话就生成
                String[] scene_name = readData(devicesName ,"scene_name");
                // Fewer than two stored entries means 16 defaults "scene1" to "scene16" are built
                // and saved, whatever the matrix size. Scenes past the stored ones keep their
                // defaults.
                if(scene_name != null && scene_name.length > 1){

                    // The array has max(stored count, 16) entries. For 3 stored names it has 16,
                    // of which entries 4 to 16 are defaults.
                    myScenenameArray = new String[Math.max(scene_name.length, item.length)];
                    for (int i = 0; i < myScenenameArray.length; i++) {
                        myScenenameArray[i] = i < scene_name.length ? scene_name[i] : "scene" + String.valueOf(i+1);
                    }

                    text.setText(myScenenameArray[position]);
                }else{
                    myScenenameArray = new String[16];
                    //初始化按钮名字
                    for (int i = 0; i < 16; i++) {
                        myScenenameArray[i] = "scene" + String.valueOf(i+1);
                    }
                    text.setText(myScenenameArray[position]);
                    //数据本地化
                    storageData(mChangeName_SP, "scene_name" , myScenenameArray);
                }
            }else{
                text.setText("scene" + String.valueOf(position+1));
            }

            // Sends @SCENE-NAME with the 1-based scene number and the new text, then saves it
            // under scene_name.
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){

                        if(mTcpClient != null && name_sync_en == true){
                            String data = "@SCENE-NAME:" + (position+1) +" "+ text.getText()+"\r";
                            mTcpClient.sendMessage(data);
                        }

                        if(myScenenameArray != null && position < myScenenameArray.length){
                            myScenenameArray[position] = text.getText().toString();
                            //SharedPreference保存本地数据
                            storageData(mChangeName_SP, "scene_name", myScenenameArray);
                        }
                    }
                }
            });

            return v;
        }

        public void changeState(int pos) {
            selectorPosition = pos;
            notifyDataSetChanged();
        }

    }

    /**
     * Builds SetSenceLoopEN followed by a scene index and a duration for each row whose time is
     * above zero, saves the rows and sends the command. Row 0 on entry 0 with 5 and row 2 on entry
     * 3 with 10 send "SetSenceLoopEN 0 5 3 10" and a carriage return. The scene index is the
     * 0-based spinner position.
     */
    public void onClickStartLoop(View v){

        String data = "SetSenceLoopEN";

        SharedPreferences.Editor editor = mSceneLoop_SP.edit();

        //读取对应数据
        for(int i=0;i<mSceneChoose.length;i++){
            Spinner sp = findViewById(mSceneChoose[i]);
            EditText ed = findViewById(scene_loop_time[i]);

            //通过for来设置存储名，这样来为edit设置好对应的存储名字
            String scene = "scene" + i;
            String loop_timer = "timer" + i;

            //如果对应值为空，则默认为0，仅代表不执行。
            if(ed.getText().toString().length() > 0){

                // Text that is not a whole number makes parseInt throw NumberFormatException. A
                // value of zero or below adds nothing to the command and leaves that row's stored
                // values unchanged.
                int timer = Integer.parseInt(ed.getText().toString());

                if(timer > 0){
                    int sel = sp.getSelectedItemPosition();

                    data = data + " ";
                    data = data + Integer.toString(sel);
                    data = data + " ";
                    data = data + ed.getText().toString();

                    editor.putInt(scene, sp.getSelectedItemPosition());
                    editor.putInt(loop_timer, Integer.parseInt(ed.getText().toString()));
                }

            }else{
                // An empty field stores the selection with time 0, which initSceneLoopView later
                // shows as an empty field.
                editor.putInt(scene, sp.getSelectedItemPosition());
                editor.putInt(loop_timer, 0);
            }

        }

        // apply writes the rows to disk in the background; the values are visible to later reads
        // at once.
        editor.apply();

        data = data + "\r";

        mTcpClient.sendMessage(data);

        // Marks start as active and stop as inactive; onClickStopLoop does the reverse.
        v.setBackground(getResources().getDrawable(R.drawable.switch_btn_sel));
        findViewById(R.id.stop_loop).setBackground(getResources().getDrawable(R.drawable.switch_btn_bg));

    }

    public void onClickStopLoop(View v){
        String data = "SetSenceLoopDis";

        data = data + "\r";

        mTcpClient.sendMessage(data);
        v.setBackground(getResources().getDrawable(R.drawable.switch_btn_sel));
        findViewById(R.id.start_loop).setBackground(getResources().getDrawable(R.drawable.switch_btn_bg));

    }

    /**
     * Sends the address, mask and gateway as three separate commands, each carrying the field text
     * as typed.
     */
    public void onClickNetWorkSet(View v){

        EditText ip = findViewById(R.id.ip);
        EditText mask = findViewById(R.id.mask);
        EditText gateway = findViewById(R.id.gateway);
        String data = "SetIP ";
        data = data + ip.getText().toString();
        data = data + "\r";

        mTcpClient.sendMessage(data);

        data = "SetIPMask ";
        data = data + mask.getText().toString();
        data = data + "\r";
        mTcpClient.sendMessage(data);

        data = "SetIPGateWay ";
        data = data + gateway.getText().toString();
        data = data + "\r";
        mTcpClient.sendMessage(data);

    }

    /**
     * Asks for address, mask and gateway; the replies fill the same three fields in
     * onProgressUpdate.
     */
    public void onClickNetWorkGet(View v){

        String data = "GetIP ";
        data = data + "\r";
        mTcpClient.sendMessage(data);

        data = "GetIPMask";
        data = data + "\r";
        mTcpClient.sendMessage(data);

        data = "GetIPGateWay";
        data = data + "\r";
        mTcpClient.sendMessage(data);

    }

    /**
     * Sends the two LCD fields' text as SetServiceType and SetServiceNum, in that order.
     */
    public void onClickLCDSet(View v){

        EditText lcd1 = findViewById(R.id.LCD_second1);
        EditText lcd2 = findViewById(R.id.LCD_second2);
        String data = "SetServiceType ";
        data = data + lcd1.getText().toString();
        data = data + "\r";

        mTcpClient.sendMessage(data);

        data = "SetServiceNum ";
        data = data + lcd2.getText().toString();
        data = data + "\r";
        mTcpClient.sendMessage(data);

    }

    /**
     * Sends SetEDID with the 1-based input and the 1-based EDID entry; choosing the second input
     * and the first entry sends "SetEDID 2 1".
     */
    public void onClickEdidSel(View v) {

        Spinner sp = findViewById(R.id.input_no_sel);
        int sel1 =  sp.getSelectedItemPosition();

        Spinner edid = findViewById(R.id.edid_sel_index);
        int sel2 =  edid.getSelectedItemPosition();

        String data = "SetEDID ";
        data = data + Integer.toString(sel1 + 1);
        data = data + " ";
        data = data + Integer.toString(sel2 + 1);
        data = data + "\r";

        mTcpClient.sendMessage(data);
    }

    /**
     * Finds the pressed button by comparing it with each button in the id table, marks it and asks
     * to confirm scene i+1.
     */
    public void onClickSceneCall(View v){

        initSceneCallBackground();
        for(int i=0;i < mSceneCall.length;i++){
            Button tempv = findViewById(mSceneCall[i]);
            if(tempv.equals(v)){
                Log.e("gggggg", "onClickSceneCall: 选择场景"+(i+1) );
                v.setBackground(getResources().getDrawable(R.drawable.input_btn_sel));
                showSceneDialog(false,i+1);
                break;
            }
        }

    }

    /**
     * The builder is shared, so the title, message and both listeners are replaced on every call.
     * Confirming sends SceneCall or SceneSave with the 1-based index and unmarks the other group.
     * Cancelling unmarks the pressed group, so the pressed button stays marked only after
     * confirming.
     */
    private void showSceneDialog(final boolean isSave , final int index){
        if (isSave==false){
            mSceneDialogBuilder.setTitle(getString(R.string.scene_call));
            mSceneDialogBuilder.setMessage("\r\n "+getString(R.string.change_scene)+index);
        }else {
            mSceneDialogBuilder.setTitle(getString(R.string.scene_save));
            mSceneDialogBuilder.setMessage("\r\n "+getString(R.string.save_scene)+index);
        }


        mSceneDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
              if (!isSave){
                  initSceneCallBackground();
              }else {
                  initSceneSaveBackground();
              }
            }
        });
        mSceneDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

              if (isSave == false){
                  String data = "SceneCall ";
                  data = data + Integer.toString(index);
                  data = data + "\r";
                  mTcpClient.sendMessage(data);
                  initSceneSaveBackground();
              }else {
                  String data = "SceneSave ";
                  data = data + Integer.toString(index);
                  data = data + "\r";

                  mTcpClient.sendMessage(data);
                  initSceneCallBackground();
              }
            }
        });
        // 创建对话框
        mSceneDialogBuilder.create();
        // 显示对话框
        mSceneDialog = mSceneDialogBuilder.show();

    }

    /**
     * Finds the pressed save button the same way onClickSceneCall does and asks to confirm saving
     * scene i+1.
     */
    public void onClickSceneSave(View v){
        initSceneSaveBackground();
        for(int i=0;i < mSceneSave.length;i++){
            Button tempv = findViewById(mSceneSave[i]);
            if(tempv.equals(v)){
                Log.e("gggggg", "onClickSceneCall: 保存场景"+(i+1) );
                v.setBackground(getResources().getDrawable(R.drawable.input_btn_sel));
                showSceneDialog(true,i+1);
                break;
            }
        }
    }

    public void onClickResetBtn(View v){
        // -1 means no input is selected, in the grid too; see onClickOneToManyBtn.
        m_curInput = -1;
        selectorPosition = -1;
        // Clears every flag and mode mark locally; no command goes to the device.
        popupMenu.dismiss();
        resetInputView();
        resetOutputView();
        mInputAdapter.notifyDataSetChanged();
        mOutputAdapter.notifyDataSetChanged();
        initSwitchBtnBackground();
    }

    /**
     * Sends SWOTO without needing a selected input.
     */
    public void onClickOneToOnetBtn(View v){

        popupMenu.dismiss();
        initSwitchBtnBackground();
        v.setBackground(getResources().getDrawable(R.drawable.switch_btn_sel));

        String data = "SWOTO";
        data = data + "\r";
        mTcpClient.sendMessage(data);

    }

    /**
     * Sends SW with the current input followed by each output whose flag is 1, in ascending order.
     * Input 2 with outputs 1 and 3 marked sends "SW 2 1 3". The loop runs to mInputBtn's length,
     * which matches mOutputBtn's.
     */
    public void onClickOneToManyBtn(View v){

        popupMenu.dismiss();
        if (m_curInput >0){
        initSwitchBtnBackground();
        v.setBackground(getResources().getDrawable(R.drawable.switch_btn_sel));

        String data = "SW ";
        data = data + Integer.toString(m_curInput);
            for (int i = 0; i < mInputBtn.length; i++) {
                if (mOutputBtn[i] == 1) {
                    data = data + " ";
                    data = data + Integer.toString(i+1);
                }
            }

        data = data + "\r";
        mTcpClient.sendMessage(data);
        }else {
            Toast.makeText(mContext,getText(R.string.please_select_input),Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Routes the current input to every output with SWALL; input 4 sends "SWALL 4".
     */
    public void onClickOneToAllBtn(View v){

        popupMenu.dismiss();
        if (m_curInput >0){
        initSwitchBtnBackground();
        v.setBackground(getResources().getDrawable(R.drawable.switch_btn_sel));

        String data = "SWALL ";
        data = data + Integer.toString(m_curInput);
        data = data + "\r";
        mTcpClient.sendMessage(data);
        }else {
            Toast.makeText(mContext,getText(R.string.please_select_input),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips mVoiceStatus and the icon first, then sends SetBeepEn with 1 or 0 for the new state.
     */
    public void onClickVoiceBtn(View v){

        String data = "SetBeepEn ";

        popupMenu.dismiss();
        if(mVoiceStatus == true){
            findViewById(R.id.voice_on_off).setBackground(getResources().getDrawable(R.drawable.voice_off));
            mVoiceStatus = false;
            data = data + "0";
        }else{
            findViewById(R.id.voice_on_off).setBackground(getResources().getDrawable(R.drawable.voice_on));
            mVoiceStatus = true;
            data = data + "1";
        }

        data = data + "\r";
        mTcpClient.sendMessage(data);

    }

    /**
     * Sends GetBeepEn 800 ms later; the BeepEn reply then sets the icon and mVoiceStatus.
     */
    private void getVoiceStatus(){

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTcpClient != null){
                    mTcpClient.sendMessage("GetBeepEn\r");
                }
            }
        }, 800);

    }

    /**
     * Joins the values with a comma after each one, so [a, b] is stored as "a,b,", and readData's
     * split drops the trailing empty piece. A name that contains a comma reads back as two
     * entries. Clears the read cache so the next readData sees the new values, and returns true on
     * every call.
     */
    private boolean storageData(SharedPreferences name , String key, String[] stringList)
    {
        SharedPreferences.Editor editor = name.edit();

        StringBuilder sb = new StringBuilder();
        for (String i : stringList) {
            sb.append(i);
            sb.append(',');
        }

        editor.putString(key, sb.toString());

        editor.apply();

        dataReset();//清空数据缓存

        return true;
    }

    //切换设备时的数据清除
    private void dataReset(){
        // Empties the readData cache; runs on device change and after every write.
        dataDevName = null;
        dataOutName = null;
        datainName = null;
        dataSceneName = null;
    }

    /**
     * Returns the names stored under key in the preferences file called name, split on commas. A
     * missing key reads as an empty string, which split turns into one empty entry; callers treat
     * that as missing through their length checks. The result is cached for the last name read.
     */
    private String[] readData(String name , String key){

        // == compares references, so the cache is used only when the same String objects come
        // back, as devicesName and the key literals do. in_name and out_name come from the cache
        // only while their length equals mSwitchNumber.
        if(dataDevName == name){//更改数据缓存的函数是dataReset
            if(key == "in_name" && datainName != null && datainName.length == mSwitchNumber) return datainName;
            if(key == "out_name" && dataOutName != null && dataOutName.length == mSwitchNumber) return dataOutName;
            if(key == "scene_name" && dataSceneName != null) return dataSceneName;
        }

        //按照devicesName来读取单个设备名字的SharedPreferences
        SharedPreferences read = getSharedPreferences(name, Context.MODE_PRIVATE);

        //SharedPreferences读取目前的值
        String arrayString = read.getString(key , "");
        if (arrayString == null){
            return null;
        }

        String[] strings = arrayString.split(",");
        String[] string = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            string[i] = strings[i];
        }

        // Only these three keys are cached; any other key is read from preferences every time.
        dataDevName = name;
        if(key == "in_name"){
            datainName = string;
        }else if(key == "out_name"){
            dataOutName = string;
        }else if(key == "scene_name"){
            dataSceneName = string;
        }

        return string;
    }

    /**
     * Copies the stored in_name list into the visible cells of the name grid and the routing grid,
     * giving child i name i. The repeated readData calls inside the loop hit the cache when the
     * list has mSwitchNumber entries.
     */
    private void updateInname(){//将从服务器拉取的名字，写入输入名字框体中
        myInnameArray = null;

        int length = readData(devicesName ,"in_name").length;
        myInnameArray = new String[length];

        for(int i=0;i<length;i++) {
            myInnameArray[i] = readData(devicesName ,"in_name")[i];
        }

        //更新名字布局里的输入名字
        for (int i = 0; i < mInnameGrid.getChildCount(); i++) {
            TextView text = mInnameGrid.getChildAt(i).findViewById(R.id.item_text);
            text.setText(myInnameArray[i]);
        }

        //更新布局里的输入名字
        for (int i = 0; i < mInputGrid.getChildCount(); i++) {
            Button select = mInputGrid.getChildAt(i).findViewById(R.id.item_btn);
            select.setText(myInnameArray[i]);
        }
    }

    /**
     * Does the same as updateInname for out_name, filling the output name cells and the output
     * buttons.
     */
    private void updateOutname(){//将从服务器拉取的名字，写入输出名字框体中
        myOutnameArray = null;

        int length = readData(devicesName ,"out_name").length;
        myOutnameArray = new String[length];

        for(int i=0;i<length;i++) {
            myOutnameArray[i] = readData(devicesName ,"out_name")[i];
        }

        //更新名字布局里的输出名字
        for (int i = 0; i < mOutnameGrid.getChildCount(); i++) {
            TextView text = mOutnameGrid.getChildAt(i).findViewById(R.id.item_text);
            text.setText(myOutnameArray[i]);
        }

        //更新布局里的输出名字
        for (int i = 0; i < mOutputGrid.getChildCount(); i++) {
            Button select = mOutputGrid.getChildAt(i).findViewById(R.id.item_btn);
            select.setText(myOutnameArray[i]);
        }
    }

    /**
     * Puts scene names on the call and save buttons, the loop spinners and the scene name grid.
     */
    private void updateSceneName(){
        myScenenameArray = null;

        // Fewer than two stored entries count as missing, as in ScenenameAdapter; the scenes past
        // the stored ones keep the defaults "scene1" to "scene16".
        int length = readData(devicesName ,"scene_name").length;
        // With 20 stored names the array has 20 entries, but only the first 16 reach the buttons
        // and spinners.
        myScenenameArray = new String[Math.max(length, mSceneCall.length)];

        for(int i=0;i<myScenenameArray.length;i++) {
            myScenenameArray[i] = length > 1 && i < length ? readData(devicesName ,"scene_name")[i] : "scene" + String.valueOf(i+1);
        }

        for(int i=0;i < mSceneCall.length;i++){
            Button btn =  findViewById(mSceneCall[i]);
            btn.setText(myScenenameArray[i]);
        }

        for(int i=0;i < mSceneSave.length;i++){
            Button btn =  findViewById(mSceneSave[i]);
            btn.setText(myScenenameArray[i]);
        }

        // Refills the shared spinner adapter with the 16 current names; each spinner keeps its
        // position, which now shows the new name at that index.
        mSceneChooseAdapter.clear();

        for(int i=0;i < mSceneChoose.length;i++){
            mSceneChooseAdapter.addAll(myScenenameArray[i]);
        }
        mSceneChooseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSceneChooseAdapter.notifyDataSetChanged();

        for (int i = 0; i < mScenenameGrid.getChildCount(); i++) {
            TextView text = mScenenameGrid.getChildAt(i).findViewById(R.id.item_text);
            text.setText(myScenenameArray[i]);
        }

    }

    /**
     * Refreshes all three name lists; does nothing while devicesName is null.
     */
    private void updateName(){
        if(devicesName != null){
            updateInname();//更新输入名字
            updateOutname();//更新输出名字
            updateSceneName();//更新场景名字
        }
    }

    /**
     * Handles the menu button and the popup entries. Each page choice is recorded in
     * mSelectMenuItem so that a configuration change can restore it. The connect entry also
     * toggles the popup, which closes it because it is showing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.menu_item:
                showPopWindow(v);
                break;
            case R.id.menu_switch_setting:
                mSelectMenuItem = 1;
                setMenuView(mSelectMenuItem);
                break;
            case R.id.menu_set_ip:
                ShowConnectDialog();
                showPopWindow(v);
                break;
            case R.id.menu_scene:
                mSelectMenuItem = 3;
                setMenuView(mSelectMenuItem);
                break;
            case R.id.menu_set_network:
                mSelectMenuItem = 4;
                setMenuView(mSelectMenuItem);
                break;
            case R.id.menu_scene_loop:
                mSelectMenuItem = 5;
                setMenuView(mSelectMenuItem);
                break;
            case R.id.menu_change_name:
                mSelectMenuItem = 6;
                setMenuView(mSelectMenuItem);
                break;
            default:
                break;
        }


    }

    /**
     * Hides every page, closes the popup and shows the container for MenuItem. Pages 1, 3, 5 and 6
     * also reload names from preferences; page 4 does not.
     */
    private void setMenuView(int MenuItem){

        hideAllPages();

        if(popupMenu.isShowing()){
            popupMenu.dismiss();
        }

        switch (MenuItem){

            case 1:
                findViewById(R.id.switch_btns).setVisibility(View.VISIBLE);
                //加载服务器里的名字值到对应位置
                updateName();
                break;
            case 3:
                findViewById(R.id.scene_call).setVisibility(View.VISIBLE);
                //加载服务器里的名字值到对应位置
                updateName();
                break;
            case 4:
                findViewById(R.id.network_set).setVisibility(View.VISIBLE);
                break;
            case 5:
                findViewById(R.id.scene_loop).setVisibility(View.VISIBLE);
                //加载服务器里的名字值到对应位置
                updateName();
                break;
            case 6:
                findViewById(R.id.change_name).setVisibility(View.VISIBLE);
                //加载服务器里的名字值到对应位置
                updateName();
            // Case 6 runs on into default, which does nothing more.
            default:
                break;
        }
    }

    /**
     * Toggles the popup below v, shifted 6 px to the right and pop_menu_yoff down.
     */
    private void  showPopWindow(View v){
        if(popupMenu.isShowing()){
            popupMenu.dismiss();
        }else{
            int popMenuyoff = (int) getResources().getDimension(R.dimen.pop_menu_yoff);
            popupMenu.showAsDropDown(v,6,popMenuyoff);
        }
    }

    /**
     * Parses the routing list that follows SWS into SWS_out and redraws both grids. The first
     * character is dropped as the space left after the keyword, so " 2 1 2" becomes [2, 1, 2]. An
     * item that is not a number makes parseInt throw.
     */
    private int[] SWSStatus(String status){//被SWS的status调用
        String items[] = status.substring(1).replaceAll(" ", ",").split(",");
        SWS_out = new int[items.length];

        for(int i=0;i<items.length;i++)
            SWS_out[i] = Integer.parseInt(items[i]);

        //刷新输入按键。menu弹出框和背景色
        mInputAdapter.notifyDataSetChanged();
        //更新输出按键。menu弹出框和背景色
        mOutputAdapter.notifyDataSetChanged();

        return SWS_out;
    }

    /**
     * doInBackground creates the client with a callback that republishes each incoming message,
     * then runs it; onProgressUpdate handles each message on the UI thread. The task returns null,
     * so the client can only be reached through mTcpClient.
     */
    public class ConnectTask extends AsyncTask<String, String, TcpClient> {

        @Override
        protected TcpClient doInBackground(String... message) {

            mTcpClient = new TcpClient(mContext, new TcpClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    //this method calls the onProgressUpdate
                    publishProgress(message);
                }
            });
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d("test", "response " + values[0]);
            // SWS can appear anywhere in the reply. Everything from it to the end, minus the
            // keyword and the line breaks, goes to SWSStatus, so "SWS 1 2\r\n" becomes " 1 2".
            int index = values[0].indexOf("SWS ");
            if(index >=0){
                String sws = values[0].substring(index, values[0].length()).replace("SWS", "").replace("\r","").replace("\n", "");
                SWSStatus(sws);
            }

            // The offsets in these checks assume the reply begins with its keyword. 7 skips
            // "IPMask ", 10 skips "IPGateWay ", and 3 skips "IP ".
            if(values[0].contains( "IPMask")){
                EditText mask = findViewById(R.id.mask);
                mask.setText(values[0].substring(7));
            }

            if(values[0].contains( "IPGateWay")){
                EditText gateway = findViewById(R.id.gateway);
                gateway.setText(values[0].substring(10));
            }

            if(values[0].contains( "IP ")){
                EditText ip = findViewById(R.id.ip);
                ip.setText(values[0].substring(3));
            }

            // substring(10) skips the prefix ~WEB-INFO: and leaves the JSON object. This reply is
            // the one that turns on name syncing, and only after its names have been stored and
            // shown.
            if(values[0].contains("~WEB-INFO:{\"in_name\"")){
                try {
                    JSONObject jsonObject = new JSONObject(values[0].substring(10));
                    Log.d("jsonObject", "jsonObject: " + jsonObject);
                    JSONArray data = jsonObject.getJSONArray("in_name");
                    String[] arrays = new String[data.length()];
                    for (int i = 0; i < data.length(); i++) {
                    arrays[i] = data.getString(i);
                    }

                    //写入SharedPreference
                    storageData(mChangeName_SP, "in_name" , arrays);

                    //名字同步
                    updateInname();

                    name_sync_en = true;//输入输出名字设置同步，将可以用

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(values[0].contains("~WEB-INFO:{\"out_name\"")){
                Log.d("WEB-INFO", "WEB-INFO: " + values[0].substring(10));
                try {
                    JSONObject jsonObject = new JSONObject(values[0].substring(10));
                    JSONArray data = jsonObject.getJSONArray("out_name");
                    String[] arrays = new String[data.length()];
                    for (int i = 0; i < data.length(); i++) {
                        arrays[i] = data.getString(i);
                    }

                    //写入SharedPreference
                    storageData(mChangeName_SP, "out_name" , arrays);

                    //名字同步
                    updateOutname();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(values[0].contains("~WEB-INFO:{\"head\"")){
                Log.d("WEB-INFO", "WEB-INFO: " + values[0].substring(10));
                try {
                    // The scene names sit in data, a JSON string holding an object whose s_port
                    // array has one object per scene, each with a name field.
                    JSONObject json = new JSONObject(values[0].substring(10));
                    String data = json.getString("data");
                    JSONObject json_s = new JSONObject(data);
                    JSONArray s_port = json_s.getJSONArray("s_port");

                    String[] arrays = new String[s_port.length()];

                    for (int i = 0; i < s_port.length(); i++) {
                        arrays[i] = s_port.getJSONObject(i).getString("name");
                    }

                    //写入SharedPreference
                    storageData(mChangeName_SP, "scene_name" , arrays);

                    //名字同步
                    updateSceneName();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // After BeepEn is removed, only the exact remainder " 0" turns the beeper off; any
            // other text, including text with trailing characters, shows it as on.
            if(values[0].contains("BeepEn")){
                 values[0] = values[0].replace("BeepEn", "");

                if(values[0].equals(" 0")){
                    mVoiceStatus = false;
                    findViewById(R.id.voice_on_off).setBackground(getResources().getDrawable(R.drawable.voice_off));
                }else{
                    mVoiceStatus = true;
                    findViewById(R.id.voice_on_off).setBackground(getResources().getDrawable(R.drawable.voice_on));
                }
            }
        }

    }

}
