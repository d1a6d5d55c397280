/*
 * Reads an SMS payment instruction object into an SmsInstruction with instruction text, pay code
 * and phone number.
 */
package lt.jalvivia.manodienynas.utils.parser;

import lt.jalvivia.manodienynas.utils.entities.SmsInstruction;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsInstructionParser {
	
	public static final String INSTRUCTION_TEXT = "instruction";
	public static final String PAY_CODE = "pay_code";
	public static final String PHONE_NUMBER = "phone_number";
	
	public static SmsInstruction parse(String jsonString) {
		SmsInstruction instruction;
		if (jsonString == null) {
			instruction = null;
		} else {
			try {
				// All three keys are required. If any is missing, or the text is not a JSON
				// object, the partly filled instruction is dropped and null is returned.
				JSONObject o = new JSONObject(jsonString);
				instruction = new SmsInstruction();
				instruction.setInstruction(o.getString(INSTRUCTION_TEXT));
				instruction.setPayCode(o.getString(PAY_CODE));
				instruction.setPhoneNumber(o.getString(PHONE_NUMBER));
			} catch (JSONException e) {
				instruction = null;
			}
		}
		return instruction;
	}

}
