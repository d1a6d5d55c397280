/*
 * Plain holder for the three strings of an SMS payment step: instruction text, pay code and phone
 * number. The empty constructor leaves all three null until the setters fill them.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class SmsInstruction {

    private String instruction, payCode, phoneNumber;

    public SmsInstruction() {
    }

    public SmsInstruction(String instruction, String payCode, String phoneNumber) {
        this.instruction = instruction;
        this.payCode = payCode;
        this.phoneNumber = phoneNumber;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
