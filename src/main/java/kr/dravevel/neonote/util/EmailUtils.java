/*
 * Finds mail apps on the device and hands notes to them as email. The mail app comes either from a
 * package name stored in PrefHelper and resolved through the package manager, or from a broadcast
 * that carries the message fields and attachment paths to whichever receiver handles it.
 * sendPaperUIEmail builds one explicit send intent: the subject falls back to a string resource,
 * the body is only an HTML footer, and attachments become FileProvider content URIs.
 * getPackageAccountNames maps a mail package to an account type and lists the device accounts of
 * that type.
 */
package kr.dravevel.neonote.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.R;

public class EmailUtils {

	/**
	 * Account type used in place of an authenticator lookup when the package matches
	 * GMAIL_PACKAGENAME.
	 */
	private static final String GMAIL_ACCOUNT_TYPE = "com.google";
	private static final String GMAIL_PACKAGENAME = "com.google.android.gm";
	
	private static final String FOOTER_LINK = "http://www.pen-maker.example";
	private static final String FOOTER_LINK_1 = "http://www.notebook-brand.example/writingset";
	private static final String FOOTER_LINK_2 = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
	
	/**
	 * 이메일 전송 가능한 패키지 리스트 반환
	 */
	public static final List<ResolveInfo> getEmailPackageList(Context context) {
		// The address, subject and body only make the URI a complete mailto link, so the query
		// matches apps that handle mailto; nothing is sent.
		Uri testUri = Uri.parse("mailto:someone@mail.example?subject=subject&body=body");
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(testUri);
		// Flags 0 applies no match filter, and the result may be empty when no mail app is
		// installed.
		return context.getPackageManager().queryIntentActivities(intent, 0);
	}
	
	/**
	 * 이메일 전송 가능한 패키지명으로 ResolveInfo 객체 반환
	 */
	public static ResolveInfo getEmailAppFromPackageName(PackageManager pm, String packageName) {
		// Returns null for a null or empty name, the same result as a package with no mailto
		// handler.
		if (TextUtils.isEmpty(packageName))
			return null;
		
		Intent intent = new Intent();
		// Restricting the intent to one package makes resolveActivity return that package's mailto
		// viewer, or null if it has none.
		intent.setPackage(packageName);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("mailto:"));
		
		return pm.resolveActivity(intent, 0);
	}
	
	/**
	 * 메일 본문 하단의 HTML 푸터 문자열 반환
	 */
	private static String buildEmailFooter() {
		// Both anchors point to FOOTER_LINK; the HTML is turned into styled text by Html.fromHtml
		// before it goes into the intent.
		String footer = "Created with " + 
						wrapAnchorTag(FOOTER_LINK, "Neo smartpen" )+ 
						" and sent from " +
						wrapAnchorTag(FOOTER_LINK, "Neo Notes (Android)");
		
		return footer;
	}
	
	/**
	 * 기본 이메일로 전송
	 */
	public static boolean sendPaperUIEmailByDefaultClient(Context context, String subject, String to, String cc, ArrayList<File> list) {
		// With no stored package, the method returns false and sends nothing.
		String packagename = PrefHelper.getInstance(context).getEmailPackageName();
		if (TextUtils.isEmpty(packagename))
			return false;
		
		return sendPaperUIEmail(context, packagename, subject, to, cc, list);
	}
	
	/**
	 * PaperUI 이메일 전송
	 */
	public static boolean sendPaperUIEmail(Context context, String packageName, String subject, String to, String cc, ArrayList<File> list) {
		// A stored package that was uninstalled or no longer handles mailto resolves to null, so
		// the method reports false instead of starting an activity.
		ResolveInfo app = getEmailAppFromPackageName(context.getPackageManager(), packageName);
		
		if (app == null)
			return false;
		
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		// The text/html type goes with the Html.fromHtml body set below.
		intent.setType("text/html");
		
		// 받는 사람
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });

		// 참조인 경우
		if (!TextUtils.isEmpty(cc)) {
			intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { cc });
		}

		// 이메일 제목
		if ( TextUtils.isEmpty(subject) ) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.ptm_mail_title));
		} else {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		
		// 바디
		intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(buildEmailFooter()));
		
		// Naming the resolved activity explicitly makes the intent skip the system chooser and go
		// straight to that app.
		intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		
		// 첨부 파일
		ArrayList<Uri> uris = new ArrayList<>();
		for (File file : list) {
			// The authority string has to match the FileProvider declared for the app, or
			// getUriForFile throws.
			uris.add(FileProvider.getUriForFile(context, "kr.dravevel.neonote.fileprovider", file));
		}
		// More than one file needs ACTION_SEND_MULTIPLE with a URI list, exactly one file uses a
		// single EXTRA_STREAM URI, and an empty list leaves the intent without attachments.
		if (list.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else if (list.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}

		// Needed when context is not an Activity, for example an application or service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
		// True means only that the intent was started, not that the mail was sent.
		return true;
	}
	
	/**
	 * 사용가능한 이메일 패키지 목록을 팝업으로 선택하여 메일 전송
	 * 노트앱 전용 팝업 메시지 호출
	 */
	public static void popupEmailClientSelectAndSend(Context context, String subject, String to, String cc, ArrayList<File> list) {
		
		// The keys and action string form the contract with the broadcast receiver; a receiver
		// reading other keys would get nulls.
		Bundle bundle = new Bundle();
		bundle.putString("kr.dravevel.neonote.email.subject", subject);
		bundle.putString("kr.dravevel.neonote.email.to", to);
		bundle.putString("kr.dravevel.neonote.email.cc", cc);
		
		ArrayList<String> attachmentPath = new ArrayList<>();
		// Files travel as absolute path strings because a Bundle list extra holds strings, not
		// File objects.
		for(File file : list)
			attachmentPath.add(file.getAbsolutePath());
			
		bundle.putStringArrayList("kr.dravevel.neonote.email.attachment", attachmentPath);
		
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.default_email_app_select");
		intent.putExtras(bundle);
		// This method opens no activity itself; any client choice and sending happen in whichever
		// receiver handles the action.
		context.sendBroadcast(intent);
	}
	
	/**
	 * 구글 이메일 계정인 경우 com.google, 구글 이메일계정이 아닌 외부 계정 및 로컬 계정의 경우 packageName에 해당하는
	 * 패키지 이름에서 계정명 리스트를 조회한다.
	 */
	public static ArrayList<String> getPackageAccountNames(Context context, String packageName) {
		ArrayList<String> accountNames = new ArrayList<>();
		
	
		AccountManager accountManager = AccountManager.get(context);
		// Stays null when no authenticator belongs to the package, which leads to an empty result.
		String targetAccountType = null;
		
		// 구글 이메일 전송 앱인 경우 package명으로 AuthenticatorDescription 비교가 불가하므로.. 아래와 같은 분기처리.
		if (GMAIL_PACKAGENAME.equals(packageName)) {
			targetAccountType = GMAIL_ACCOUNT_TYPE;
		} else {
			// Other packages are matched by the package that registered an authenticator, and the
			// first match's account type is used.
			AuthenticatorDescription[] adesc = accountManager.getAuthenticatorTypes();
			for (AuthenticatorDescription ad : adesc) {
				if (ad.packageName.equals(packageName)) {
					targetAccountType = ad.type;
					break;
				}
			}
		}
		
		// 메일 App에 해당하는 account를 조회하여 계정명 반환
		Account[] accountsForPackage = null;
		
		// Skipping the lookup for a null type keeps getAccountsByType from being called without a
		// type.
		if (!TextUtils.isEmpty(targetAccountType))
			accountsForPackage = accountManager.getAccountsByType(targetAccountType);
		
		if (accountsForPackage != null && accountsForPackage.length > 0) {
			for (Account account : accountsForPackage) {
				accountNames.add(account.name);
			}
		}
		
		
		// Never null; an unknown package or a type with no accounts yields an empty list.
		return accountNames;
	}
	
	
	/**
	 * Link and text are inserted verbatim with no escaping, so they must already be valid inside
	 * HTML.
	 */
	private static String wrapAnchorTag(String link, String description) {
		//<a href="actual_link">description</a>
		return "<a href=\"" + link + "\">" + description + "</a>";
	}
}
