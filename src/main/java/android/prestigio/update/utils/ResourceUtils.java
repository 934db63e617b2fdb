/*
 * Picks the reboot prompt text shown for the running device model. getDefaultRebootMessage reads
 * the model through SystemPropertiesUtils.getOtaProductName, which strips spaces, and starts from
 * the generic msg_reboot string resource. It then walks one if-else chain of model tests and, on
 * the first match, swaps in a model-specific string resource; many model strings share the same
 * resource. All strings come from the resources of the UpdateApplication singleton, so that
 * application instance must exist before the method is called.
 */
package android.prestigio.update.utils;

import android.prestigio.update.R;
import android.prestigio.update.UpdateApplication;

/**
 * Holds no fields; its one static method is called without an instance.
 */
public class ResourceUtils {
	
	/**
	 * The result is always the text of one of the msg_reboot string resources, chosen by matching
	 * the model name, never a string built at run time.
	 */
	public static String getDefaultRebootMessage(){
		// Uses the space-stripped model, so every model literal below is written without spaces,
		// and a property value that contains spaces still matches its literal once they are
		// removed.
		String model = SystemPropertiesUtils.getOtaProductName();
		// Default for any model that no branch below matches; it is fetched up front so each
		// branch only has to overwrite it.
		String msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot);
		
		// Comma-separated list of three model names that share one message, tested as a single
		// string rather than with one branch each.
		String phCheck = "PMP3270B,PMP3470B,PMP3770B";
		
		// String.contains makes this a case-sensitive substring test, unlike the equalsIgnoreCase
		// tests below, so it also matches a model that is only part of one entry. Because this
		// test runs first and the chain stops at the first hit, a model that passes it never
		// reaches the later branches.
		if (phCheck.contains(model)) {
		    	// All three listed names get the msg_reboot_3770 resource.
		    	msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_3770);
	    }
		else if (model.equalsIgnoreCase("PMP5197DULTRA")) {
			// Each remaining branch compares the whole model with one literal, ignoring case, so a
			// property reported in lower case still picks the same message.
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_5197);
		}
		else if (model.equalsIgnoreCase("PMP3170B")) {
			// This literal and the next both lead to msg_reboot_3170; literals that share a
			// resource are kept as separate branches rather than merged into one condition.
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_3170);
		}
		else if (model.equalsIgnoreCase("PMP3170BEN")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_3170);
		}
		else if (model.equalsIgnoreCase("GV7777")) {
			// Same shape as the previous pair: two literals, one resource (msg_reboot_7777).
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7777);
		}
		else if (model.equalsIgnoreCase("GV7780")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7777);
		}
		else if (model.equalsIgnoreCase("PMP5880D")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_5880);
		}
		else if (model.equalsIgnoreCase("PMP7570C3G")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7570);
		}
		else if (model.equalsIgnoreCase("PMP7280C3G")) {
			// Start of the longest run: every branch from here down to the first msg_reboot_7170
			// branch assigns msg_reboot_7280, so giving another model this message means adding
			// one more branch inside this run.
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMT7287_3G")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP7500GB16")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP7500GB32")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP7500")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAB2411")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAD2411")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7079D3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7910D3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMT7077_3G")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7079E3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMT7077D3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7280C3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7280D3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7079D3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7280C3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP5785C3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7480D3G_QUAD")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMT7287C3G")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7380D3G")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP4323")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP5430")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP5500DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP5450DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP5451DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP3400DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP3350DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP7600DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PAP5501")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP3570C")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP3670B")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMT3677_Wi")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PER5574BC")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP3670B-WH")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PER5474BC")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PER5684BC")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PER5364BC")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP5770D")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP5670C_DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMT5677C_DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP3870C")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP5588C")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMT5587_Wi")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP3970B")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP3970B_DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP5580C")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("GV5850")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7280);
		}
		else if (model.equalsIgnoreCase("PMP7170B3G")) {
			// The final four branches all assign msg_reboot_7170; since the chain ends after them,
			// any model not listed anywhere above keeps the msg_reboot default.
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7170);
		}
		else if (model.equalsIgnoreCase("PMP7170B3GCE")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7170);
		}
		else if (model.equalsIgnoreCase("PMP7170B3G_DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7170);
		}
		else if (model.equalsIgnoreCase("PMT7177B3G_DUO")) {
			msg = UpdateApplication.getInstance().getResources().getString(R.string.msg_reboot_7170);
		}
	    
		// Trace for a model string that matches none of the literals: every test fails, no
		// assignment runs, and the text fetched from msg_reboot is returned unchanged.
		return msg;
	}
}
