package cz.dordelia.android.library.privacy;

/**
 * String resource ids used by PrivacyHelper's dialogs; each is resolved through the context at
 * runtime.
 */
public final class R$string
{
	public static final int btn_cancel 				= 0x7f0b002e;
	public static final int btn_ok 					= 0x7f0b002f;
	
	public static final int consent_revoke_dlg_text = 0x7f0b0033;
	public static final int consent_revoke_dlg_title= 0x7f0b0034;

	public static final int privacy_text 			= 0x7f0b0045;
	public static final int privacy_title 			= 0x7f0b0046;
}
