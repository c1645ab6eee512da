/*
 * Static helpers for a pen note-taking Android app. They classify Bluetooth pens by address prefix
 * and name, and look up firmware data in a JSON string held in preferences. They also show toasts
 * and dialogs, format times, zip and unzip folders, and read task, process and network state.
 * Further helpers encode the color history and build pen profile payloads. The firmware lookups
 * all run getConnectedBTName and isF121MG before reading the stored JSON. getProfileFromDB
 * combines thicknessToLevel, getNeoPenColorIndex and getColorHistory. The one piece of shared
 * mutable state is the cached Toast used by the four toast methods.
 */
package kr.dravevel.neonote.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.app.PushDialogActivity;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.structure.NColor;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.lib.ByteConverter;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static except getExternalStorageAllMemory, which can only be called on an
 * instance.
 */
public class CommonUtils{
	/**
	 * Divisor used only by pxToDp, which divides pixels by this fixed scale before multiplying by
	 * the device density.
	 */
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;

	/**
	 * Created by whichever toast method runs first, using that call's context and duration. Later
	 * calls only replace the text and show it again, so messages never stack, and the duration of
	 * the first call stays for the life of the process.
	 */
	private static Toast sToast;

	/**
	 * Starts an explicit intent to the given class with no flags. From a context that is not an
	 * Activity, the platform requires FLAG_ACTIVITY_NEW_TASK, which callers would have to arrange
	 * another way.
	 */
	public static void startActivity(final Context context, final Class<?> cls){
		Intent intent = new Intent(context, cls);
		context.startActivity(intent);
	}

	/**
	 * A null device throws at once, and an empty address returns false. The address is uppercased
	 * so lowercase hex still matches. It is a pen when it has the shared three-octet prefix,
	 * unless the fourth octet is 01. For example, a fourth octet of 05 gives true and 01 gives
	 * false.
	 */
	public static boolean isNeoPenDevice(BluetoothDevice bTDevice){
		if(bTDevice == null) throw new NullPointerException("device is null");
		String addr = bTDevice.getAddress();
		if(TextUtils.isEmpty(addr)) return false;
		addr = addr.toUpperCase(Locale.getDefault());
		boolean isNeoPenDevice = addr.startsWith("9C:7B:D2");

		isNeoPenDevice = isNeoPenDevice && !addr.startsWith("9C:7B:D2:01");

		return isNeoPenDevice;
	}

	/**
	 * Order matters here. The empty-address check runs before the name check, so a device with the
	 * matching name but no address still returns false. The name match returns true without
	 * looking at the address.
	 */
	public static boolean isMoleskinePenDevice(BluetoothDevice bTDevice){

		if(bTDevice == null) throw new NullPointerException("device is null");

		String addr = bTDevice.getAddress();

		if(TextUtils.isEmpty(addr)) return false;

		String name = bTDevice.getName();
		if( name!=null && name.equals("Pen+ Ellipse") )
		{
			return true;
		}

		addr = addr.toUpperCase(Locale.getDefault());
			
		// The fourth octet must be 17, 18 or 19, or start with 4, which covers 40 to 4F. Addresses
		// at 19:00, 19:01 and 19:02 are excluded. The resulting set is exactly the one
		// getConnectedDeviceTypeByMac labels with its second type string, so the two methods
		// agree.
		boolean isMoleskineDevice = addr.startsWith("9C:7B:D2:17") ||
		                            addr.startsWith("9C:7B:D2:18") ||
		                            addr.startsWith("9C:7B:D2:4")  ||
				                    (addr.startsWith("9C:7B:D2:19")
						            && !(addr.startsWith("9C:7B:D2:19:00")
						            || addr.startsWith("9C:7B:D2:19:01")
						            || addr.startsWith("9C:7B:D2:19:02")));

		return isMoleskineDevice;
	}
	/**
	 * 펜 이름으로 판단하기
	 */
	public static boolean isMoleskine2PenDevice(String name){
		// This is an exact, case-sensitive comparison with the same name literal the address-based
		// check accepts. Null or empty input gives false.
		if(TextUtils.isEmpty(name)) return false;

		boolean bol = ( name.equals("Pen+ Ellipse"));

		return bol;
	}
	/**
	 * Case-sensitive prefix test on the Bluetooth name. Null or empty gives false.
	 */
	public static boolean isKumonPen(String name){
		if(TextUtils.isEmpty(name)) return false;

		boolean bol = ( name.startsWith("SMART_KUMON") );

		return bol;
	}

	/**
	 * Linear exact-match scan of the names in Constants.CONNECT_LIMIT_PEN_BT_ID_LIST. Null or
	 * empty gives false.
	 */
	public static boolean isConnectLimitPen(String name){
		if(TextUtils.isEmpty(name)) return false;
		for(String s:Constants.CONNECT_LIMIT_PEN_BT_ID_LIST){
			if(name.equals(s)) return true;
		}
		return false;
	}

	/**
	 * 블루투스 이름으로 사용 가능 펜 체크
	 */
	public static boolean isAvailableDeviceByName(String btName){
		// A name ending in "_d" is treated as unusable, and any other non-empty name is accepted.
		// For example "pen_d" gives false and "pen_e" gives true. Null or empty gives false.
		if(TextUtils.isEmpty(btName)) return false;

		boolean isUnusedPen = btName.endsWith("_d") ;

		return !isUnusedPen;
	}
	/**
	 * Linear membership test in a Constants array. The planner checks below follow the same
	 * pattern, each against its own array.
	 */
	public static boolean isMoleskinePlannerType(int type){
		for(int i:Constants.MOLESKINE_PLANNER_TYPE){
			if(i == type) return true;
		}
		return false;
	}
	public static boolean isMoleskinePlannerProType(int type){
		for(int i:Constants.MOLESKINE_PLANNER_PRO_TYPE){
			if(i == type) return true;
		}
		return false;
	}
	public static boolean isMoleskinePlannerFlyerType(int type){
		for(int i:Constants.MOLESKINE_PLANNER_FLYER_TYPE){
			if(i == type) return true;
		}
		return false;
	}
	/**
	 * Requires that the type be in the flyer list and that the page be odd. Java's remainder keeps
	 * the sign, so -3 % 2 is -1 and a negative odd page returns false. Page 3 gives true and page
	 * 4 gives false.
	 */
	public static boolean isMoleskinePlannerFlyerOriginalType(int type,int page){
		for(int i:Constants.MOLESKINE_PLANNER_FLYER_TYPE){
			if(i == type) {
				if(page%2==1) return true;
				else return false;
			}
		}
		return false;
	}

	public static boolean isNCPlanner2019Type(int type){
		for(int i:Constants.NC_PLANNER_2019_TYPE){
			if(i == type) return true;
		}
		return false;
	}

	public static boolean isNPlannerType(int type){
		for(int i:Constants.N_PLANNER_TYPE){
			if(i == type) return true;
		}
		return false;
	}

	// 서버에 사용되는 펜 이름
	public static String getConnectedBTName(Context context, String remoteMacAddress){
		// Starts from the name the default Bluetooth adapter reports for the address. The result
		// is used as the key inside a model's object in the firmware JSON.
		// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
		// address.
		String strName = "";

		if( !TextUtils.isEmpty(remoteMacAddress) ) {
			strName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(remoteMacAddress).getName();
		}

		NLog.d("getConnectedBTName mac=" + remoteMacAddress + "name=" + strName);

		if( TextUtils.isEmpty(strName) ) {
			// Fallback order when no name is reported: first the address-derived type, then
			// protocol version 1, which gives a fixed model string, and last the bound service's
			// sub name. An empty address yields the default type here, so it always goes on to the
			// protocol check.
			String type = CommonUtils.getConnectedDeviceTypeByMac(context, remoteMacAddress);

			if(type.startsWith("type_moleskine")) {
				strName = "Moleskine Pen+";
			} else if(type.startsWith("type_oree"))  {
                strName = "OREE STYLOGRAPH";
            }
			else if( PenCtrl.getInstance().getProtocolVersion() == 1 ) {
                strName = "NWP-F110";
            } else {
				strName = ServiceBindingHelper.getConnectedDeviceSubName();
			}
		}

		return strName;
	}

	/**
	 * Empty or null input gives 1. Exactly four model strings map to 1, compared case-sensitively.
	 * Every other name maps to 2, so for example "NWP-F121" gives 2.
	 */
	public static int getProtocolVersionByModelName(String mModelName) {
		if(TextUtils.isEmpty(mModelName)) return 1;
		else if (!mModelName.equals("NWP-F110")
				&& !mModelName.equals("NWP-F110C")
				&& !mModelName.equals("Mbest_smartpen")
				&& !mModelName.equals("Moleskine_PEN+")
		) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * Classifies by the uppercased address prefix. An empty address, or any address outside the
	 * listed prefixes, gives "type_dravevel". The prefix "9C:7B:D2:4" covers every fourth octet from
	 * 40 to 4F.
	 */
	public static String getConnectedDeviceTypeByMac(Context context, String penMacAddress){
		if(TextUtils.isEmpty(penMacAddress)) return "type_dravevel";

		String penType = "type_dravevel";
		String upperMacAddress = penMacAddress.toUpperCase(Locale.getDefault());

		// The narrower 19:00 to 19:02 prefixes must be tested before the broad 19 prefix in the
		// next branch. If the order were swapped, those addresses would fall into the second type.
		if (upperMacAddress.startsWith("9C:7B:D2:19:00") ||
				upperMacAddress.startsWith("9C:7B:D2:19:01") ||
				upperMacAddress.startsWith("9C:7B:D2:19:02") ) {
			penType = "type_oree";
		} else if (upperMacAddress.startsWith("9C:7B:D2:17") ||
				upperMacAddress.startsWith("9C:7B:D2:18") ||
				upperMacAddress.startsWith("9C:7B:D2:19") ||
				upperMacAddress.startsWith("9C:7B:D2:4")) {
			penType = "type_moleskine";
		}
		return penType;
	}

	/**
	 * 연결된 펜의 OCR 사용 가능 여부
	 */
	public static boolean getIsOCRUserByMac(Context context){
		// Protocol version 1 decides from the stored pen's address against an embedded prefix
		// list, and no stored pen counts as allowed. Other protocols look for the connected sub
		// name in the "ocr_allow_list" JSON array from preferences. A parse failure there falls
		// through to false.
		PenInfo penInfo = NoteStore.Pens.getPenInfo(context.getContentResolver());
		if(PenCtrl.getInstance().getProtocolVersion() == 1){
			if(penInfo == null) {
				return true;
			}
			boolean isOcrEnable = false;
			// The address is uppercased so a stored lowercase address still matches the uppercase
			// prefixes in the list.
			String penMacAddress = penInfo.macAddress.toUpperCase(Locale.getDefault());

			ArrayList<String> neopenMobileList = new ArrayList<>();
			ArrayList<String> neopenMobileListB2B = new ArrayList<>();
			ArrayList<String> neopenMobileListSpecialOCR = new ArrayList<>();
			// Each line is a label, an underscore, then a prefix. Splitting on "_" and taking
			// element 1 keeps only the prefix, because the labels themselves contain no
			// underscore.
			String[] timeLine = "NeoPen_9C:7B:D2:0\nb2bPen_9C:7B:D2:1\nb2bPen_9C:7B:D2:2\nb2bPen_9C:7B:D2:24\nspecial_9C:7B:D2:4\nspecial_9C:7B:D2:11\nspecial_9C:7B:D2:12\nspecial_9C:7B:D2:13\nspecial_9C:7B:D2:17\nspecial_9C:7B:D2:18\nspecial_9C:7B:D2:19\nspecial_9C:7B:D2:20\nspecial_9C:7B:D2:23\n".split("\n");
			for(String timeLineStr : timeLine){
				timeLineStr.trim();
				if(timeLineStr.startsWith("NeoPen_")){
					// Neo pen mac address가 NeoPen_인 경우
					neopenMobileList.add(timeLineStr.split("_")[1]);
				}else if(timeLineStr.startsWith("b2bPen_")){
					// B2B mac address가 b2bPen_인 경우
					neopenMobileListB2B.add(timeLineStr.split("_")[1]);
				}else if(timeLineStr.startsWith("special_")){
					// Special OCR mac address가 special_인 경우
					neopenMobileListSpecialOCR.add(timeLineStr.split("_")[1]);
				}
			}
			// Precedence is special list first, then the business list, then the general list, so
			// overlapping prefixes resolve in that order. For example, fourth octet 20 matches the
			// special entry and returns true even though it also starts with the business prefix
			// 2. Octet 24 misses every special entry, hits the business list and returns false.
			// Octet 05 reaches the general prefix 0 and returns true. Octet 30 matches nothing and
			// ends at the final false.
			for(String specialOCRStr : neopenMobileListSpecialOCR){
				if(penMacAddress.startsWith(specialOCRStr)){
					isOcrEnable = true;
					return isOcrEnable;
				}
			}

			for(String b2bPenStr : neopenMobileListB2B){
				if(penMacAddress.startsWith(b2bPenStr)){
					isOcrEnable = false;
					return isOcrEnable;
				}
			}
			for(String neoPenStr : neopenMobileList){
				if(penMacAddress.startsWith(neoPenStr)){
					isOcrEnable = true;
					return isOcrEnable;
				}
			}
		}else{
			String btName = ServiceBindingHelper.getConnectedDeviceSubName();
			String ocr_allow_list = PrefHelper.getInstance(context).getOcrAllowListJson();
			try {
				JSONObject jObject = new JSONObject(ocr_allow_list);
				JSONArray jArray = jObject.getJSONArray("ocr_allow_list");
				for(int i=0;i<jArray.length();i++){
					String ocr_allow_model_name = jArray.getString(i);
					// Exact, case-sensitive match. A null sub name would make equals throw inside
					// the try, which the catch turns into a false result.
					if(btName.equals(ocr_allow_model_name)) return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	/**
	 * The stored JSON maps a model name to an object keyed by connected name or "COMMON", each
	 * holding version, size and location, as the sample below shows. It returns "0000" when the
	 * JSON is empty or any lookup throws, for example when the model key is absent. It returns ""
	 * when the model exists but has neither key.
	 */
	public static String getServerFWVersion(Context context, String modelName, String remoteMacAddress){
		
		String strName = getConnectedBTName(context, remoteMacAddress);


		// Both the address and modelName must be non-null, since isF121MG and equals dereference
		// them outside the try.
		boolean isMG = isF121MG(remoteMacAddress);
		// The model key is rewritten to its MG-suffixed form only when the connected name is that
		// exact literal, the address falls in the isF121MG range, and the model is the base key,
		// all three together.
		if (strName != null && strName.equals("Mbest_smartpenS") && isMG && modelName.equals("NWP-F121")) {
			modelName = "NWP-F121MG";
		}

		String fwVersionData = PrefHelper.getInstance(context).getFWJson();
		String version = "0000";
		if(fwVersionData.length() != 0){
			//{"NWP-F110":{"MOLESKINE_PEN+":{"version":"0000","size":0,"location":"/storage/xdc/FW_NWP-F110_MOLESKINE_PEN+.cab"},"11_22:33:44:ab:cd:ef":{"version":"0000","size":0,"location":"/storage/xa4/FW_NWP-F110_11_22:33:44:ab:cd:ef.cab"}}}
			try {
				JSONObject jObject = new JSONObject(fwVersionData);
				// JSONObject.get throws JSONException for a missing model key, and a non-object
				// value fails the cast. Both reach the catch, which resets the result to "0000".
				JSONObject TempfwJson = (JSONObject)jObject.get(modelName);
				// The key specific to the connected name takes priority over the shared "COMMON"
				// entry.
				if(TempfwJson.has(strName)){
					TempfwJson = (JSONObject)TempfwJson.get(strName);
					version = TempfwJson.getString("version");
				}else if(TempfwJson.has("COMMON")){
					TempfwJson = (JSONObject)TempfwJson.get("COMMON");
					version = TempfwJson.getString("version");
				}else{
					NLog.d("[getServerFWVersion] Both 'COMMON' and '" + strName + "' not found. in " + TempfwJson);
					version = "";
				}
			} catch (Exception e) {
				version = "0000";
			}
		}
		return version;
	}

	/**
	 * Same resolution as getServerFWVersion: connected name, optional MG remap, then the
	 * connected-name key or "COMMON". Here every failure, including a missing model key, leaves
	 * the result as "".
	 */
	public static String getFWLocation(Context context, String modelName, String mac) {

		String strName = getConnectedBTName(context, mac);

		boolean isMG = isF121MG(mac);
		if (strName != null && strName.equals("Mbest_smartpenS") && isMG && modelName.equals("NWP-F121")) {
			modelName = "NWP-F121MG";
		}

		String fwVersionData = PrefHelper.getInstance(context).getFWJson();
		String location = "";
		if (fwVersionData.length() != 0) {
			//{"NWP-F110":{"MOLESKINE_PEN+":{"version":"0000","size":0,"location":"/storage/xdc/FW_NWP-F110_MOLESKINE_PEN+.cab"},"11_22:33:44:ab:cd:ef":{"version":"0000","size":0,"location":"/storage/xa4/FW_NWP-F110_11_22:33:44:ab:cd:ef.cab"}}}
			try {
				JSONObject jObject = new JSONObject(fwVersionData);
				JSONObject tempFw = (JSONObject) jObject.get(modelName);
				if (tempFw.has(strName)) {
					tempFw = (JSONObject) tempFw.get(strName);
					location = tempFw.getString("location");
				} else if (tempFw.has("COMMON")) {
					tempFw = (JSONObject) tempFw.get("COMMON");
					location = tempFw.getString("location");
				} else {
					NLog.d("[getFWLocation] Both 'COMMON' and '" + strName + "' not found. in " + tempFw);
				}
			} catch (Exception e) {
			}
		}
		return location;
	}

	/**
	 * Same lookup as getFWLocation, but it reads the integer "size". Any failure or missing key
	 * returns 0.
	 */
	public static int getFWSize(Context context, String model, String mac){

		String strName = getConnectedBTName(context, mac);

		boolean isMG = isF121MG(mac);
		if (strName != null && strName.equals("Mbest_smartpenS") && isMG && model.equals("NWP-F121")) {
			model = "NWP-F121MG";
		}

		String fwVersionData = PrefHelper.getInstance(context).getFWJson();
		int size = 0;
		if(fwVersionData.length() != 0){
			//{"NWP-F110":{"MOLESKINE_PEN+":{"version":"0000","size":0,"location":"/storage/xdc/FW_NWP-F110_MOLESKINE_PEN+.cab"},"11_22:33:44:ab:cd:ef":{"version":"0000","size":0,"location":"/storage/xa4/FW_NWP-F110_11_22:33:44:ab:cd:ef.cab"}}}
			try {
				JSONObject jObject = new JSONObject(fwVersionData);
				JSONObject tempFw = (JSONObject)jObject.get(model);
				if(tempFw.has(strName)){
					tempFw = (JSONObject)tempFw.get(strName);
					size = tempFw.getInt("size");
				}else if (tempFw.has("COMMON")){
					tempFw = (JSONObject)tempFw.get("COMMON");
					size = tempFw.getInt("size");
				}else{
					NLog.d("[getFWSize] Both 'COMMON' and '" + strName + "' not found. in " + tempFw);
				}
			} catch (Exception e) {

			}
		}
		return size;
	}

	/**
	 * Strips the colons and reads the 12 hex digits as one number; 48 bits fit in a long. The
	 * range check is inclusive on both ends. For example, a device whose last three octets are
	 * 22:10:00, under the shared prefix, lies between 22:00:00 and 22:18:06 and returns true. A
	 * null address throws.
	 */
	public static boolean isF121MG(String remoteMacAddress) {
		String f121MacMin = "9C:7B:D2:22:00:00";
		String f121MacMax = "9C:7B:D2:22:18:06";

		f121MacMin = f121MacMin.replace(":", "");
		f121MacMax = f121MacMax.replace(":", "");
		remoteMacAddress = remoteMacAddress.replace(":", "");

		long macMin = hex2Decimal(f121MacMin);
		long macMax = hex2Decimal(f121MacMax);
		long macRemote = hex2Decimal(remoteMacAddress);

		return macMin <= macRemote && macRemote <= macMax;
	}

	/**
	 * Horner's method over hex digits after uppercasing, so lowercase input works. For example,
	 * "1A" gives 16*1 + 10 = 26.
	 */
	private static long hex2Decimal(String s) {
		String digits = "0123456789ABCDEF";
		s = s.toUpperCase();
		long val = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int d = digits.indexOf(c);
			val = 16 * val + d;
		}
		return val;
	}

	/**
	 * Reuses the shared toast. If the first toast ever made was long, this call is also long,
	 * because only the text changes here.
	 */
	public static void showToast(Context context, String msg){
		if(sToast == null) sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		else sToast.setText(msg);
		sToast.show();
	}

	/**
	 * Resource-id variant of the same reuse logic.
	 */
	public static void showToast(Context context, int resId){
		if(sToast == null) sToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		else sToast.setText(resId);
		sToast.show();
	}

	/**
	 * Asks for LENGTH_LONG, but that takes effect only if this is the first toast created.
	 * Otherwise the cached toast keeps its original duration.
	 */
	public static void showLongToast(Context context, String msg){
		if(sToast == null) sToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		else sToast.setText(msg);
		sToast.show();
	}

	public static void showLongToast(Context context, int resId){
		if(sToast == null) sToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		else sToast.setText(resId);
		sToast.show();
	}

	/**
	 * The String and int overloads all resolve resources and route to the four-String variant
	 * below. An empty title means no title is set.
	 */
	public static void showAlert(final Context context, String message){
		CommonUtils.showAlert(context, message, context.getResources().getString(R.string.ok),"");
	}

	public static void showAlert(final Context context, String message, String title){
		CommonUtils.showAlert(context, message, context.getResources().getString(R.string.ok),title);
	}

	public static void showAlert(final Context context, int messageResId){
		CommonUtils.showAlert(context, context.getResources().getString(messageResId),context.getResources().getString(R.string.ok),"");
	}

	public static void showAlert(final Context context, int messageResId, int okString){
		CommonUtils.showAlert(context, context.getResources().getString(messageResId), context.getResources().getString(okString),"");
	}

	public static void showAlert(final Context context, int messageResId, int okString, int title){
		CommonUtils.showAlert(context, context.getResources().getString(messageResId), context.getResources().getString(okString),context.getResources().getString(title));
	}

	/**
	 * The dialog cannot be cancelled. The positive button has a null listener, so tapping it just
	 * closes the dialog, and that is the only way to close it.
	 */
	public static void showAlert(final Context context, String message, String okString, String title){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(message);
		if(!TextUtils.isEmpty(title))
			alertDialog.setTitle(title);
		alertDialog.setPositiveButton(okString, null);
		alertDialog.setCancelable(false);
		alertDialog.create().show();
	}

	/**
	 * Same non-cancelable dialog without a title, running onOk when the OK button is tapped.
	 */
	public static void showAlert(final Context context, String message, DialogInterface.OnClickListener onOk)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.ok, onOk);
		alertDialog.setCancelable(false);
		alertDialog.create().show();
	}

	/**
	 * Adds a title only when it is non-empty. Otherwise it behaves like the overload above.
	 */
	public static void showAlert(final Context context, String message, String title, DialogInterface.OnClickListener onOk)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		if(!TextUtils.isEmpty(title))
			alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.ok, onOk);
		alertDialog.setCancelable(false);
		alertDialog.create().show();
	}

	/**
	 * BT 전환 안내 후 확인 시 해당 앱을 실행한다.
	 */
	public static void showBTAlertGoApp(final Context context, final String packageName)
	{
		// The application label fills the message. When the package is not found, the message is
		// formatted with an empty name instead of failing.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo ai;
		String applicationName = "";
		try {
			ai = packageManager.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
			applicationName = (String) packageManager.getApplicationLabel(ai);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		alertDialog.setMessage(context.getString(R.string.d_bt_switching_message, applicationName));
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The launch intent is resolved again at click time, so an app removed while the
				// dialog is open just leaves the tap doing nothing. NEW_TASK is added because the
				// context may not be an Activity.
				Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				if (LaunchIntent != null) {
					LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(LaunchIntent);
				}
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.create().show();
	}
	
	/**
	 * The negative button exists only when onCancel is non-null. Since the dialog cannot be
	 * cancelled, a null onCancel leaves OK as the only way out.
	 */
	public static void showAlertPermission(final Context context, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel, String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.permission_popup_title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.ok, onOk);
		if( onCancel!=null )
			alertDialog.setNegativeButton(R.string.permission_finish, onCancel);
		alertDialog.setCancelable(false);
		alertDialog.create().show();
	}


	public static String timestampToDefaultDateFormat( long milliseconds)
	{
		// Date only: four-digit year, month and day joined by dots, in the device's default time
		// zone.
		return getLongToDateTime( milliseconds, "%Y.%m.%d" );
	}
	/**
	 * 타임스팸프를 날짜 시간 문자로 변경
	 *
	 * @param milliseconds 타입스팸프
	 * @return 2014.01.01 12:00
	 */
	public static String timestampToDefaultDateTimeFormat( long milliseconds)
	{
		// Dotted date followed by 24-hour hours and minutes.
		return getLongToDateTime( milliseconds, "%Y.%m.%d %H:%M" );
	}

	public static String timestampToDefaultDateTimeFullFormat( long milliseconds)
	{
		// Dashed date with 24-hour time down to seconds.
		return getLongToDateTime( milliseconds, "%Y-%m-%d %H:%M:%S" );
	}

	/**
	 * 타임스탬프를 String 날짜/시간 으로 변환
	 */
	public static String getLongToDateTime(long milliseconds, String format)
	{
		// Uses android.text.format.Time in the default zone's ID. The format string follows
		// strftime-style % codes.
		TimeZone tz = TimeZone.getDefault();
		String tzString = tz.getID();

		Time time = new Time(tzString);
		time.set(milliseconds);
		return time.format(format);
	}

	/**
	 * One buffer size shared by zip, zipEntry and unzip for both reading and writing.
	 */
	public static final int BUFFER_SIZE = 1 << 12;  // 4096

	/**
	 * Half a second. fromJulian divides it by 86400 so it becomes a fraction of a day before
	 * adding it.
	 */
	private static double HALFSECOND = 0.5;
	/**
	 * Evaluates to 588829. fromJulian compares the truncated day number against it to decide
	 * whether to apply the century correction.
	 */
	private static int JGREG= 15 + 31*(10+12*1582);

	/**
	 * Converts a Julian day to a calendar date
	 *
	 * @param julianday   Julian day to be converted
	 * @return Integer array containing year, month, date
	 */
	public static int[] fromJulian (double julianday)
	{
		// The day number is nudged by half a second, truncated, and corrected by jalpha when at or
		// above JGREG. It then goes through the jb, jc, jd and je steps to reach day, month and
		// year. Months above 12 wrap down, and months after February take one off the year.
		// Non-positive years get one more off, so the result never contains year zero. The result
		// is {year, month, day}.
		int jalpha,ja,jb,jc,jd,je,year,month,day;
		double julian = julianday + HALFSECOND / 86400.0;

		ja = (int) julian;

		if (ja>=JGREG) {
			jalpha=(int) (((ja - 1867216) - 0.25)/36524.25);
			ja = ja + 1 + jalpha - (int) (0.25*jalpha);
		}

		jb = ja + 1524;
		jc = (int) (6680.0 + ((jb-2439870)-122.1)/365.25);
		jd = 365*jc + (int) (0.25*jc);
		je = (int) ((jb-jd)/30.6001);
		day=jb-jd-(int) (30.6001*je);
		month=je-1;

		if (month>12) month=month-12;
		year=jc-4715;
		if (month>2) year--;
		if (year<=0) year--;

		int[] date = new int[3];

		date[0] = year;
		date[1] = month;
		date[2] = day;

		return date;
	}

	public static int dpToPixel( Context context, int dp )
	{
		// applyDimension multiplies by the display density and the cast truncates. For example, 3
		// dp at density 1.5 gives 4.5, which becomes 4 px.
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics() );
	}

	public static int dpToPixel( Context context, float dp )
	{
		// Float variant with the same truncating cast.
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics() );
	}

	public static int pxToDp(Context context, int px) {
		// Divides by the fixed 1.5 scale, then multiplies by the current density. For example, 30
		// px at density 3.0 gives 30 / 1.5 * 3 = 60.
		return (int) ((px/ DEFAULT_HDIP_DENSITY_SCALE) * context.getResources().getDisplayMetrics().density);
	}

	public static int ptToPs( Context context, int pt )
	{
		// Divides by scaledDensity and truncates. For example, 30 at a scaledDensity of 2.0 gives
		// 15.
		return (int) ((pt) / (context.getResources().getDisplayMetrics().scaledDensity));
	}

	/**
	 * 폴더 또는 파일을 하나의 zip 으로 압축
	 * @param src_file 폴더 또는 파일
	 * @param save_zip_file zip 파일의 저장 위치 및 zip name
	 */
	public static boolean zip(String src_file, String save_zip_file ) throws IOException
	{
		// A path that is neither a file nor a directory returns false before any output file is
		// created. Exceptions while writing are caught and give false. An IOException from the
		// closes in the finally block still reaches the caller.
		File srcFile = new File( src_file );
		if( (srcFile.isFile() == false) && (srcFile.isDirectory() == false) )
		{
			Log.e( "zip", "Zip - file not found: " + src_file );
			return false;
		}

		boolean bRet = false;

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;

		try
		{
			fos = new FileOutputStream( save_zip_file );
			bos = new BufferedOutputStream( fos );
			zos = new ZipOutputStream( bos );

			// write entry node, call method to write byte stream
			String rootDirName = (srcFile.isDirectory() ? srcFile.getName() : "");
			// A directory source puts its own name first in every entry path. A single-file source
			// uses an empty prefix.
			zipEntry( srcFile, rootDirName, zos );

			// finish writes the archive's central directory before the streams are closed.
			zos.finish();

			bRet = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bRet = false;
		}
		finally
		{
			if (zos != null)
				zos.close();

			if (bos != null)
				bos.close();

			if (fos != null)
				fos.close();
		}

		return bRet;
	}

	/**
	 * Recurses through the tree. Any directory named ".metadata", in any letter case, is skipped
	 * along with its contents. Subdirectories extend the prefix, and empty directories produce no
	 * entry. Each file becomes one entry named prefix, separator, then file name. For example,
	 * zipping a directory notes that holds p/1.dat gives the entry "notes/p/1.dat".
	 */
	private static void zipEntry(File zipFile, String zipEntry, ZipOutputStream zos ) throws IOException
	{
		BufferedInputStream bis = null;
		ZipEntry entry = null;

		if( zipFile.isDirectory() )  // if we encounter a directory then we should add it
		{
			if( zipFile.getName().equalsIgnoreCase(".metadata") )
			{
				return;
			}

			File[] fileList = zipFile.listFiles();
			for (File sourceFile : fileList)
			{
				if( sourceFile.isDirectory() )  // if the File object is a directory, call this function recursively
				{
					zipEntry( sourceFile, zipEntry + File.separator + sourceFile.getName(), zos );
				}
				else if( sourceFile.isFile() )  //else write a entry node, and write byte stream.
				{
					zipEntry( sourceFile, zipEntry, zos );
				}
			}
		}
		else
		{
            try
			{
				bis = new BufferedInputStream(new FileInputStream(zipFile));

				entry = new ZipEntry(zipEntry + File.separator + zipFile.getName());
				// Entries keep the file's modification time.
				entry.setTime(zipFile.lastModified());
				zos.putNextEntry(entry);

				byte[] readBuffer = new byte[BUFFER_SIZE];
				int bytesIn;

				while ((bytesIn = bis.read(readBuffer, 0, BUFFER_SIZE)) != -1)
				{
					zos.write(readBuffer, 0, bytesIn);
				}

				// The entry must be closed before the next putNextEntry call on the same stream.
				zos.closeEntry(); // close the current entry, must be called for the next item.
			}
			finally
			{
				if( bis != null )
					bis.close();
			}
		}
	}

	/**
	 * Every exception, including ones from the inner finally, is caught and turns the result into
	 * false. Files already extracted stay on disk. The destination is created when missing, and
	 * existing files with the same names are overwritten.
	 */
	public static boolean unzip(String zipFileName, String location ) throws IOException
	{
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipInputStream zis = null;
		ZipEntry ze = null;
		boolean result = true;

		byte[] readBuffer = new byte[BUFFER_SIZE];

		try
		{
			try
			{
				// The trailing slash lets the entry name be concatenated directly onto the
				// destination path.
				if( !location.endsWith("/") )
				{
					location += "/";
				}

				// if the destination dir dont exist, make a new folder
				File destDir = new File(location);
				if ( !destDir.isDirectory() )
				{
					destDir.mkdirs();
				}

				zis = new ZipInputStream( new BufferedInputStream( new FileInputStream(zipFileName), BUFFER_SIZE ) );

				// Read each entry from the ZipInputStream until no more entry found
				while ((ze = zis.getNextEntry()) != null)
				{
					String filePath = location + ze.getName();
					File file = new File( filePath );

					// 압축 해제 위치 밖을 가리키는 항목은 건너뜀
					if( !file.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator) )
					{
						continue;
					}

					if (ze.isDirectory() )
					{
						// Directory entries only create folders. Parent folders for file entries
						// are also made on demand below, so the archive order of entries does not
						// matter.
						if( !file.isDirectory() )
						{
							file.mkdirs();
						}

						continue;
					}
					else
					{
						File parentDe = file.getParentFile();
						if( parentDe != null && parentDe.isDirectory() == false )
						{
							parentDe.mkdirs();
						}
					}

					// Opened with append set to false, so an existing file is truncated and
					// replaced.
					fos = new FileOutputStream( file, false );
					bos = new BufferedOutputStream( fos, BUFFER_SIZE );

					try
					{
						// overwrite the file.
						int readBytesCnt = 0;
						while ( (readBytesCnt = zis.read(readBuffer, 0, BUFFER_SIZE)) != -1)
						{
							bos.write(readBuffer, 0, readBytesCnt);
						}

						// Closing the entry moves zis past it. Only the per-entry output stream is
						// closed in the finally block; zis stays open for the next getNextEntry.
						zis.closeEntry();
					}
					finally
					{
						bos.flush();
						bos.close();
					}
				}
			}
			finally
			{
				if( zis != null )
					zis.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public static boolean byteToFile(byte[] bytes,String filePath,String fileName){
		// Creates the folder chain when missing, then writes the bytes through a buffered stream
		// one byte per call. It returns true once all bytes are written and false on IOException.
		// A failure while closing is ignored.
		File directory = new File(filePath);
		if(!directory.isDirectory()) directory.mkdirs();
		BufferedOutputStream stream = null;
		File file = new File(directory, fileName);
		try {
			stream = new BufferedOutputStream(new FileOutputStream(file));
			for(int i = 0; i < bytes.length; i++) {
				stream.write(bytes, i, 1);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();

		}finally{
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	public static float KelvinToCelsius(float kelvin){
		// For example, 300 K gives 26.85 °C.
		return (kelvin - 273.15f);
	}

	public static float KelvinToFahrenheit(float kelvin){
		// Goes through Celsius. For example, 300 K gives 1.8 * 26.85 + 32 = 80.33 °F.
		return 1.8f * KelvinToCelsius(kelvin) + 32;
	}

	public static boolean isMailApp(PackageManager pm, ResolveInfo resolveInfo){
		// Matches on the app's user-visible label, not its package.
		CharSequence label = resolveInfo.loadLabel(pm);
		return isMailApp(label.toString().toLowerCase());
	}
	
	public static boolean isMailApp(String strLabel) {
		// Lowercases, then looks for the English "mail" or the Korean word for mail anywhere in
		// the label. For example, "Email" gives true.
		String str = strLabel.toLowerCase();
		return str.contains("메일") || str.contains("mail");
	}
	
	public static boolean isRunningNeoNotes(final Context context){
		boolean isRun = false;
		// getRunningTasks has been deprecated since API 21 and from then on reports only the
		// caller's own tasks. It returns true when any task's base activity belongs to this
		// package and the task has at least one activity.
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> recentTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);

		if( recentTaskInfos.size() > 0 )
		{
			for (ActivityManager.RunningTaskInfo recentTaskInfo : recentTaskInfos)
			{
				if(recentTaskInfo.baseActivity.getPackageName().equals(context.getPackageName())){
					if(recentTaskInfo.numActivities>0) {
						isRun = true;
						break;
					}
				}
			}
		}
		return isRun;
	}

	public static boolean isForegroundNeoNotes(final Context context){
		boolean isForeground = false;

		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
		HashSet<String> topActivity = new HashSet<>();

		if(appProcessInfoList == null || 0 == appProcessInfoList.size()){
			return isForeground;
		}
		for(ActivityManager.RunningAppProcessInfo appProcessInfo:appProcessInfoList){
			// 100 is the value of RunningAppProcessInfo.IMPORTANCE_FOREGROUND. The process name
			// must equal the package name exactly, so a secondary process with a ":name" suffix
			// does not count.
			if(appProcessInfo.importance == 100 && appProcessInfo.processName.equals(context.getPackageName())){
				isForeground = true;
				break;
			}
		}
		NLog.d("isForegroundNeoNotes bFind="+isForeground);

		return isForeground;
	}


	public static boolean isTopMainActivity(final Context context){
		boolean isTop = false;

		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
 		if(appProcessInfoList == null){
			return isTop;
		}
		for(ActivityManager.RunningAppProcessInfo appProcessInfo:appProcessInfoList){
			if(appProcessInfo.importance == 100 && appProcessInfo.processName.equals(context.getPackageName())){
				// Checked only once the app's main process is in the foreground. The top activity
				// of the first running task must be MainActivity or PushDialogActivity. The loop
				// stops at the first foreground match either way.
				final List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
				if(taskInfos != null && taskInfos.size() > 0 && taskInfos.get(0).topActivity != null){
					String topName = taskInfos.get(0).topActivity.getClassName();
					isTop = topName.equals(MainActivity.class.getName()) || topName.equals(PushDialogActivity.class.getName());
				}
				break;
			}
		}

		return isTop;
	}

	/**
	 * The three strings checkNetworkStatus can return.
	 */
	public static String NETWORK_STATE_NONE = "none";
	public static String NETWORK_STATE_WIFI = "wifi";
	public static String NETWORK_STATE_MOBILE = "mobile";

	public static String checkNetworkStatus(final Context context) {

		boolean isWIFI = false;
		boolean isMobile = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// From API 23 it scans every network and records the connected flag for the Wi-Fi and
			// mobile types. Older versions query those two types directly.
			Network[] networks = connectivityManager.getAllNetworks();

			if( networks!=null ){
				NetworkInfo networkInfo;
				for (Network mNetwork : networks) {
					networkInfo = connectivityManager.getNetworkInfo(mNetwork);
					// gets WI-FI state
					if ( networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
						isWIFI = networkInfo.isConnected();
					}
					else if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
						// gets Mobile state
						isMobile = networkInfo.isConnected();
					}
				}
			}
		}
		else{
			// gets WI-FI state
			isWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

			// gets Mobile state
			NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(ni != null) {
				isMobile = ni.isConnected();
			}
		}

		String strNetworkState = NETWORK_STATE_NONE;
		// Wi-Fi takes priority: when both are connected the result is "wifi", and when neither is
		// connected it is "none".
		if( isWIFI ){
			strNetworkState = NETWORK_STATE_WIFI;
		}
		else if( isMobile ){
			strNetworkState = NETWORK_STATE_MOBILE;
		}

		NLog.d("checkNetworkStatus ="+strNetworkState);

		return strNetworkState;
	}

	public static int thicknessToLevel(int thickness) {
		// Returns the last index whose threshold is at or below the thickness. With ascending
		// thresholds 1, 3 and 5, a thickness of 4 gives level 1 and 9 gives level 2. Anything
		// below the first threshold gives 0.
		int level = 0;
		for(int i = 0; i < Constants.PEN_THICKNESS_LEVEL_VALUE.length; i++)
		{
			if(Constants.PEN_THICKNESS_LEVEL_VALUE[i] <= thickness)
				level = i;
		}

		return level;
	}

	public static int[][] getColorHistory(Context context){
		return getColorHistory(context, false, null);
	}

	public static int[][] getColorHistory(Context context, boolean fromPen) {
		return getColorHistory(context, fromPen, null);
	}

	/**
	 * 컬러 히스토리 가져오기
	 */
	public static int[][] getColorHistory(Context context, boolean fromPen, PenInfo penInfo)
	{
		// Ten color slots with five ints each. The fromPen flag picks the source: preferences, or
		// the pen record, either passed in or loaded from NoteStore when penInfo is null.
		int[][] color = new int [10][5];

		String colorHistory = null;

		if(!fromPen){
			colorHistory = PrefHelper.getInstance(context).getColorPickerHistory();
		}
		else {

			if (penInfo == null) {
				PenInfo penInfoInPen = NoteStore.Pens.getPenInfo(context.getContentResolver());
				if (penInfoInPen != null) {
					colorHistory = penInfoInPen.colorHistory;
				}
			} else {
				colorHistory = penInfo.colorHistory;
			}
		}

		if (colorHistory != null && colorHistory.length() != 0)
		{
			// The format is the one saveColorHistory writes: rows split by ";" and columns by "/".
			// The string must hold at least ten rows of five fields, otherwise the array indexing
			// throws.
			String[] hexColors = colorHistory.split(";");
			for (int i = 0; i < 10; i++)
			{
				String[] row = hexColors[i].split("/");
				for (int j = 0; j < 5; j++)
				{
					int value = 0;
					try
					{
						value = Integer.parseInt(row[j]);
					}
					catch (NumberFormatException exception)
					{
						// do nothing
					}

					// A zero or unparsable first column falls back to Constants.DEFAULT_COLOR for
					// that row. Other unparsable columns stay 0.
					if (j == 0 && value == 0)
					{
						value = Constants.DEFAULT_COLOR[i];
					}

					color[i][j] = value;
				}
			}
		}
		else // 초기 값 설정하기
		{
			// With no stored history, each row starts with its default color and the other four
			// columns are 0.
			for (int i = 0; i < 10; i++)
			{
				for( int j= 0; j<5; j++ )
				{
					if (j == 0)
					{
						color[i][0] = Constants.DEFAULT_COLOR[i];
					}
					else {
						color[i][j] = 0;
					}
				}
			}
		}

		return color;
	}
	
	public static void saveColorHistory(Context context, int[][] color, boolean toPen){

		// Builds "c00/c01/c02/c03/c04;c10/..." row by row with no trailing separator after the
		// last value. For example, a first row of 1, 2, 3, 4, 5 starts the string with
		// "1/2/3/4/5;". The array must be at least 10 by 5.
		String colorHistory = "";
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 5; j++) {
				colorHistory += "" + color[i][j];
				if(i != 10-1 || j != 5-1) {
					if (j == 5-1) {
						colorHistory += ";";
					} else {
						colorHistory += "/";
					}
				}
			}
		}

		NLog.d("saveColorHistory = "+colorHistory + ",isPen="+toPen);

		if(!toPen) {
            PrefHelper instance = PrefHelper.getInstance(context);
            instance.setColorPickerHistory(colorHistory);
        }
        else {
			// When the pen target has no stored pen record, nothing is saved.
			PenInfo penInfo = NoteStore.Pens.getPenInfo(context.getContentResolver());

			if (penInfo != null) {
				NoteStore.Pens.updatePenColorHistory(context.getContentResolver(), context, penInfo.macAddress, colorHistory);
			}
		}
	}

	public static byte[] getProfileFromDB(Context context, String profileName, String remoteMacAddress, PenInfo penInfoF){
		byte[] byteArray = null;
		// Unknown profile names return null. The name payload is cut to 16 characters and then
		// encoded with the platform default charset, so multibyte characters can give more than 16
		// bytes.
		if( profileName.equals("N_name") )
		{
			String penname = penInfoF.penName;
			if(penname.length() > 16) penname = penname.substring(0,16);
			byteArray = penname.getBytes();
		}
		else if(profileName.equals("N_thickness") )
		{
			byteArray = new byte[1];
			// Only the level index is sent, not the raw thickness.
			byteArray[0] = (byte)CommonUtils.thicknessToLevel(penInfoF.size);
		}
		else if(profileName.equals("N_color_index") )
		{
			byteArray = new byte[1];
			// A stored index of -1 is replaced by the black slot found in getNeoPenColorIndex.
			byteArray[0] = (byte)CommonUtils.getNeoPenColorIndex(penInfoF.colorIndex);
		}
		else if(profileName.equals("N_color") )
		{
			// Holds 5 * 10 ints at 4 bytes each, 200 bytes, filled row by row from the pen-side
			// color history.
			ByteBuffer byteBuffer = ByteBuffer.allocate(5 * 10 * 4);
			int[][] color = CommonUtils.getColorHistory(context, true, penInfoF);
			for(int i = 0; i < color.length; i++)
			{
				for(int j = 0; j < color[i].length; j++)
				{
					byteBuffer.put(ByteConverter.intTobyte(color[i][j]));
				}
			}
			byteArray = byteBuffer.array();
		}
		else if(profileName.equals("N_pressure") )
		{
			// Six shorts, 12 bytes, taken from the comma-separated calibration string stored for
			// this address. The string needs at least six values that fit in a short, otherwise
			// parsing or indexing throws.
			ByteBuffer byteBuffer = ByteBuffer.allocate(6 * 2);
			String pointStr = PrefHelper.getInstance(context).getCalibrateControlPoint(remoteMacAddress);
			String[] str_points = pointStr.split(",");

			byteBuffer.put(ByteConverter.shortTobyte( Short.parseShort(str_points[0]) ));
			byteBuffer.put(ByteConverter.shortTobyte( Short.parseShort(str_points[1]) ));
			byteBuffer.put(ByteConverter.shortTobyte( Short.parseShort(str_points[2]) ));
			byteBuffer.put(ByteConverter.shortTobyte( Short.parseShort(str_points[3]) ));
			byteBuffer.put(ByteConverter.shortTobyte( Short.parseShort(str_points[4]) ));
			byteBuffer.put(ByteConverter.shortTobyte( Short.parseShort(str_points[5]) ));
			byteArray = byteBuffer.array();
		}

		return byteArray;
	}

	public static String getResourceNameFromType(Context context, HwrCore.ResourceType type){
		// English is the starting value and stays for every type without its own case.
		int resId = R.string.set_transcribe_english;
		switch (type){
			case zh_CN:
				resId = R.string.set_transcribe_chinese;
				break;
			case zh_TW:
				resId = R.string.set_transcribe_taiwan;
				break;
			case cs_CZ:
				resId = R.string.set_transcribe_czech;
				break;
			case da_DK:
				resId = R.string.set_transcribe_danish;
				break;
			case nl_NL:
				resId = R.string.set_transcribe_dutch;
				break;
			case et_EE:
				resId = R.string.set_transcribe_estonian;
				break;
			case fi_FI:
				resId = R.string.set_transcribe_finland;
				break;
			case fr_FR:
				resId = R.string.set_transcribe_french;
				break;
			case de_DE:
				resId = R.string.set_transcribe_german;
				break;
			case el_GR:
				resId = R.string.set_transcribe_greek;
				break;
			case hu_HU:
				resId = R.string.set_transcribe_hungarian;
				break;
			case id_ID:
				resId = R.string.set_transcribe_indonesian;
				break;
			case ga_IE:
				resId = R.string.set_transcribe_irish;
				break;
			case it_IT:
				resId = R.string.set_transcribe_italian;
				break;
			case ja_JP:
				resId = R.string.set_transcribe_japanese;
				break;
			case kk_KZ:
				resId = R.string.set_transcribe_kazakh;
				break;
			case ko_KR:
				resId = R.string.set_transcribe_korean;
				break;
			case lt_LT:
				resId = R.string.set_transcribe_lithuanian;
				break;
			case ms_MY:
				resId = R.string.set_transcribe_malay;
				break;
			case no_NO:
				resId = R.string.set_transcribe_norwegian;
				break;
			case ceb_PH:
				resId = R.string.set_transcribe_philippines_cebuano;
				break;
			case en_PH:
				resId = R.string.set_transcribe_philippines_english;
				break;
			case fil_PH:
				resId = R.string.set_transcribe_philippines_filipino;
				break;
			case pl_PL:
				resId = R.string.set_transcribe_polish;
				break;
			case pt_PT:
				resId = R.string.set_transcribe_portuguese;
				break;
			case ro_RO:
				resId = R.string.set_transcribe_romanian;
				break;
			case ru_RU:
				resId = R.string.set_transcribe_russian;
				break;
			case sl_SI:
				resId = R.string.set_transcribe_slovenian;
				break;
			case es_ES:
				resId = R.string.set_transcribe_spanish;
				break;
			case sv_SE:
				resId = R.string.set_transcribe_swedish;
				break;
			case tr_TR:
				resId = R.string.set_transcribe_turkish;
				break;
			case uk_UA:
				resId = R.string.set_transcribe_ukrainian;
				break;
			case vi_VN:
				resId = R.string.set_transcribe_vietnamese;
				break;
			default:
				break;
		}
		return context.getResources().getString(resId);
	}

	public static byte[] getPageImage(final Context context, int book_id, long page_id, int page_num){

		// The key asks the image loader for a 2048 by 2048 page render, and loadImageSync blocks
		// until it is ready.
		String key = ImageLoaderUtils.makeNotePageRenderingPath(context, book_id, page_num, page_id, 2048, 2048, false);
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(key);
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] byteArray = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Encodes as JPEG at quality 100. A failed compress, or any exception (including a
			// null bitmap), returns null.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)) {
				byteArray = byteArrayOutputStream.toByteArray();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(byteArrayOutputStream != null){
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return byteArray;
	}

	public static String autoRenameBookTitle(ArrayList<String> bookTitles,String title) {
		// A numbered title ends in "_" plus exactly three digits. The method finds the highest
		// existing suffix among titles with the same base and returns the next one. A plain match
		// with no numbered siblings gives suffix 001. With no conflict, the title comes back
		// unchanged.
		boolean existNum = 	title.matches(".*\\_[0-9]{3}");
		String exceptNumTitle = title;
		if(existNum)
			exceptNumTitle = title.substring(0, title.lastIndexOf("_"));
		int index = -1;
		for(String s:bookTitles ){
			int tempIndex = -1;
			if(existNum){
				if(s.matches(".*\\_[0-9]{3}")&&exceptNumTitle.equals(s.substring(0, s.lastIndexOf("_")))){
					String temp = s.substring(s.lastIndexOf("_")+1, s.length());
					try{tempIndex = Integer.parseInt(temp);
					}catch (Exception e){}
					if(tempIndex>index)
						index = tempIndex;
				}
			} else {
				// For an unnumbered title, an exact match only marks the title as taken (index 0).
				// Numbered siblings can then raise the index. For example, ["Book", "Book_003"]
				// with "Book" gives index 3, so the result is "Book_004".
				if(s.equals(exceptNumTitle)) {
					if(index==-1) index = 0;
				}
				else{
					if(s.matches(".*\\_[0-9]{3}")&&exceptNumTitle.equals(s.substring(0, s.lastIndexOf("_")))){
						String temp = s.substring(s.lastIndexOf("_")+1, s.length());
						try{tempIndex = Integer.parseInt(temp);
						}catch (Exception e){}
						if(tempIndex>index)
							index = tempIndex;
					}
				}
			}
		}

		// Padding follows the next number. For example, 6 gives "_006", 42 gives "_042" and 100 or
		// more gives no padding. For "Book_002" with "Book_005" present, the highest suffix is 5,
		// so the result is "Book_006".
		if(index!=-1){
			if(index == 0){
				title = title + "_001";
			} else {
				++index;
				if(index >= 100){
					title = exceptNumTitle + "_" + index;
				}else if(index >= 10){
					title = exceptNumTitle + "_0" + index;
				}else{
					title = exceptNumTitle + "_00" + index;
				}
			}
		}
		return title;
	}

	public static String reportStrokeLength(Context context){
		// Walks every notebook, page and stroke and sums the raw stroke lengths. Each total is
		// multiplied by 2.3706665 and truncated for the report, so a raw total of 100 shows as
		// 237. The overall total goes at the top, followed by the details.
		StringBuilder sb = new StringBuilder();
		StringBuilder sbDetail = new StringBuilder();
		float totalNotebookDistLength = 0f;
		ArrayList<NNNotebook> notes = NoteStore.Notebooks.getNotes(context.getContentResolver());
		for(NNNotebook mbook:notes){
			ArrayList<NNPage> pages = NoteStore.Pages.getPages(context.getContentResolver(), mbook._id);
			StringBuilder sbPageDetail = new StringBuilder();
			float totalNoteBookLength = 0f;
			for(NNPage page:pages){
                ArrayList<NNStroke> strokes = new ArrayList<>();
                double totalPageDistLength = 0d;
                try {
                    // A page whose stroke query throws is logged and counted as having no strokes.
                    strokes = NoteStore.Strokes.getStrokes(context.getContentResolver(), page._id);
                }catch (Exception e){
                    e.printStackTrace();
                }
				for(NNStroke stroke:strokes){
					double dist = calculateStrokeLength(stroke, sbDetail);
					totalPageDistLength+=dist;
				}
                totalNoteBookLength += totalPageDistLength;
                // Page lines are held in their own buffer so the notebook's total can be written
                // before them.
                sbPageDetail.append("PageNumber:" + page.page_number + " distance=" + (int)(2.3706665f * totalPageDistLength) + "\n");
            }
			sbDetail.append(mbook.name + " distance=" + (int)(2.3706665f * totalNoteBookLength) + "\n");
			sbDetail.append(sbPageDetail.toString());
			sbDetail.append("========================\n");
			totalNotebookDistLength += totalNoteBookLength;
		}

		float stdPen = 2.3706665f;

		sb.append("Total distance(mm)="+(int)(totalNotebookDistLength * stdPen)+"\n");
		sb.append("========================\n");
		sb.append(sbDetail.toString());

		return sb.toString();
	}


	public static double calculateStrokeLength(NNStroke stroke, StringBuilder sb) {
		// Sums the straight-line distance between each pair of consecutive dots. Fewer than two
		// dots gives 0. For example, dots (0,0), (3,4) and (3,8) give 5 + 4 = 9.
		float xTemp = 0;
		float yTemp = 0;
		double dConnectLengh = 0f;
		for(int i=0; i< stroke.dot_count-1; i++)
		{
			xTemp = Math.abs(stroke.mX[i] - stroke.mX[i+1]);
			yTemp = Math.abs(stroke.mY[i] - stroke.mY[i+1]);
			dConnectLengh += Math.sqrt(xTemp * xTemp + yTemp * yTemp);
		}

		NLog.d("calculateStrokeLength = "+dConnectLengh);

		return dConnectLengh;
	}

	public static int getNeoPenColorIndex(int colorIndex) {
		// Any index other than -1 is returned unchanged. For -1, it takes the first DEFAULT_COLOR
		// slot equal to black's paint color or its LED-mapped color, and 0 when neither appears.
		int ret = colorIndex;
		if(colorIndex == -1){
			ret = 0;
			for(int i=0; i<Constants.DEFAULT_COLOR.length; i++){
				if( Constants.DEFAULT_COLOR[i]== NColor.BLACK.getPaintColor() ){
					ret = i;
					break;
				}
				else if( Constants.DEFAULT_COLOR[i] == NColor.getNColorFromLedColor(NColor.BLACK.getPaintColor()).getPaintColor() ){
					ret = i;
					break;
				}
			}
		}
		return ret;
	}

	public static boolean isInstalled(Context context, String packageName){
		boolean isInstalled = false;

		PackageManager pm = context.getPackageManager();

		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is absent or not
			// visible to this app, and that leaves the result false.
			pm.getPackageInfo(packageName, 0);
			isInstalled = true;
		}
		catch (Exception e)
		{
			// do nothing
		}

		return isInstalled;
	}

	/**
	 * 펜 압력 교정값 받아오기
	 */
	public static float[] getCalibrateFactor(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Control points are P1, P2, P2 and P3, a cubic Bezier whose two middle points coincide.
		// It is sampled at 2000 points and read as a lookup table from integer x (0 to 255) to y.
		// Each y is capped at 255, and all 256 values are logged before being returned.
		PointF P[] = new PointF[2000];
		float[]	mPressureFactor = new float[256];
		PointF filterP1 = new PointF (x1,y1);
		PointF filterP2 = new PointF (x2,y2);
		PointF filterP3 = new PointF (x3,y3);

		// 압력 펜 압력 체크
		PointF[] cp = new PointF[4];

		// The third control point is a separate PointF with the same coordinates as the second.
		cp[0] = filterP1;cp[1] = filterP2;
		cp[2] = new PointF (x2,y2);cp[3] = filterP3;
		ComputeBezier(cp, 2000, P);

		int unitIndex = 0;
		int filterIndex = 0;
		for(int i =0;i<P.length ;i++)
		{
			if(i == P.length - 1)
			{
				// The final sample always fills the last slot, whatever the loop has reached.
				mPressureFactor[255] = P[i].y;

				if(mPressureFactor[255] > 255)
				{
					mPressureFactor[255] = 255;
				}
			}
			else if(((float)unitIndex) < P[i].x)
			{
				if(Math.abs(P[filterIndex].x - unitIndex) > Math.abs(P[i].x - unitIndex))
				{
					mPressureFactor[unitIndex] = P[i].y;
				}
				else {
					mPressureFactor[unitIndex] = P[filterIndex].y;
				}		


				if(mPressureFactor[unitIndex] > 255)
				{
					mPressureFactor[unitIndex] = 255;
				}

				// Capped so later samples keep writing slot 255 instead of going past the
				// 256-entry array.
				if(++unitIndex > 255)
				{
					unitIndex = 255;
				}
			}
			else
			{
				filterIndex = i;
			}


		}

		// 테스트 코드
		String test = "";
		for(int i =0;i<mPressureFactor.length ;i++)
		{
			test = "test mPressureFactor" + i+":"+mPressureFactor[i];
			NLog.d(test);
		}

		return mPressureFactor;
	}


	private static void ComputeBezier(PointF cpoints[], int n, PointF[] dpoints)
	{
		float dt;
		int i;

		// n points evenly spaced in t, from 0 to 1 inclusive. n must be at least 2, and dpoints
		// must hold n entries.
		dt = 1.0f / ( n - 1 );

		for( i = 0; i < n; i++)
		{
			dpoints[i] = PointOnCubicBezier( cpoints, i * dt);
		}
	}

	private static PointF PointOnCubicBezier( PointF[] cp, float t)
	{
		float ax, bx, cx;
		float ay, by, cy;
		float tSquared, tCubed;
		PointF result = new PointF(0,0);

		/* calculate the polynomial coefficients */

		cx = 3.0f * (cp[1].x - cp[0].x);
		bx = 3.0f * (cp[2].x - cp[1].x) - cx;
		ax = cp[3].x - cp[0].x - cx - bx;

		cy = 3.0f * (cp[1].y - cp[0].y);
		by = 3.0f * (cp[2].y - cp[1].y) - cy;
		ay = cp[3].y - cp[0].y - cy - by;

		/* calculate the curve point at parameter value t */

		tSquared = t * t;
		tCubed = tSquared * t;

		result.x = (ax * tCubed) + (bx * tSquared) + (cx * t) + cp[0].x;
		result.y = (ay * tCubed) + (by * tSquared) + (cy * t) + cp[0].y;

		return result;
	}


	public static boolean isAvailableOCRByBTName(String btName){
		// OCR is allowed only for names ending in "_e", and a null name throws.
		return btName.endsWith("_e");
	}

	/**
	 * 외부 메모리(SDcard) 공간이 사용 가능한지 확인
	 * @return true : can read/write , false : can't read/write
	 */
	private static boolean isExternalMemoryAvailable(){
		// Only MEDIA_MOUNTED counts; a read-only mount is reported as unavailable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * 내부 저장소의 전체 크기 가져오기
	 */
	public static long getInternalStorageAllMemory(){
		// Total size of the data partition in bytes: block count multiplied by block size.
		File path = Environment.getDataDirectory();
		StatFs statFs = new StatFs(path.getPath());
		long blockSizeLong = statFs.getBlockSizeLong();
		long blockSize = blockSizeLong;
		long allBlocksLong = statFs.getBlockCountLong();
		long allBlocks = allBlocksLong;
		return allBlocks * blockSize;
	}
	/**
	 * 내부 저장소의 가용 크기 가져오기
	 */
	public static long getInternalAvailableMemory(){
		// Free bytes on the data partition that are available to apps, as available blocks
		// multiplied by block size.
		File path = Environment.getDataDirectory();
		StatFs statFs = new StatFs(path.getPath());
		long blockSizeLong = statFs.getBlockSizeLong();
		long blockSize = blockSizeLong;
		long availableBlocksLong = statFs.getAvailableBlocksLong();
		long availableBlocks = availableBlocksLong;
		return availableBlocks * blockSize;
	}
	/**
	 * 외부 저장소(SDcard) 전체 크기 가져오기
	 */
	public long getExternalStorageAllMemory(){
		// Returns -1 when external storage is not mounted for writing. Otherwise it returns the
		// volume's total size in bytes.
		if(isExternalMemoryAvailable()){
			File path = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(path.getPath());
			long blockSizeLong = statFs.getBlockSizeLong();
			long blockSize = blockSizeLong;
			long allBlocksLong = statFs.getBlockCountLong();
			long allBlocks = allBlocksLong;
			return allBlocks * blockSize;
		}else{
			return -1;
		}
	}
	/**
	 * 외부 저장소(SDcard) 가용 크기 가져오기
	 */
	public static  long getExternalAvailableMemory(){
		// Returns -1 when external storage is not mounted for writing. Otherwise it returns the
		// bytes available to apps on that volume.
		if(isExternalMemoryAvailable()){
			File path = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(path.getPath());
			long blockSizeLong = statFs.getBlockSizeLong();
			long blockSize = blockSizeLong;
			long availableBlocksLong = statFs.getAvailableBlocksLong();
			long availableBlocks = availableBlocksLong;
			return availableBlocks * blockSize;
		}else{
			return -1;
		}
	}

	public static float convertMoleskinDrawThickness(int thickness){
		// Widens the int to a float with no scaling, so 3 becomes 3.0f.
		float changeThickness = thickness;
		return changeThickness;
	}
}
