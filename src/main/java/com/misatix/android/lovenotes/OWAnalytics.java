/*
 * Holds flags set along the phone-number and SMS-verification flow, plus a free-text message and
 * two proposed number parts, all as public fields that callers set directly. toString packs the
 * flags and the message into one compact code string; proposedPrefix and proposedNumber are not
 * part of it.
 */
package com.misatix.android.lovenotes;

public class OWAnalytics {
public boolean userChangedNumberType;
public boolean userChangedPredial;
public boolean userChangedNumber;
public boolean gotNumberFromSIM;
public boolean gotNumberFromMeProfile;
public boolean saveNumberFromSMSVerification;
public boolean smsVerSuccess;
public boolean smsSent;
public boolean userCanceledSMSDialog;
public boolean smsReceived;
public boolean smsSendingFailed;
public boolean smsSendingCanceled;
public boolean askUserForAuthcode;
public boolean authcodeEntered;
public boolean askUserForAuthcodeCanceled;
public boolean getAuthCode;
public boolean syncContactsAndStartXmpp;
public boolean hasSIM;
/**
 * Starts empty, so a fresh instance ends its string with a bare "-".
 */
public String logMsg = "";
public String proposedPrefix;
public String proposedNumber;

@Override
public String toString() {
	// Each of the 18 flags fills one fixed position, its letter when true and '_' when false, in
	// an order unlike the field order. Example: only hasSIM and smsSent true with logMsg "ok"
	// gives "s______U__________-ok".
	String numberTypeStr = hasSIM ? "s" : "_";
	numberTypeStr += gotNumberFromSIM ? "S" : "_";
	numberTypeStr += gotNumberFromMeProfile ? "M" : "_";
	numberTypeStr += userChangedNumberType ? "T" : "_";
	numberTypeStr += userChangedPredial ? "P" : "_";
	numberTypeStr += userChangedNumber ? "N" : "_";
	numberTypeStr += userCanceledSMSDialog ? "C" : "_";
	numberTypeStr += smsSent ? "U" : "_";
	numberTypeStr += smsSendingFailed ? "R" : "_";
	numberTypeStr += smsSendingCanceled ? "L" : "_";
	numberTypeStr += askUserForAuthcode ? "A" : "_";
	numberTypeStr += authcodeEntered ? "E" : "_";
	numberTypeStr += askUserForAuthcodeCanceled ? "X" : "_";
	numberTypeStr += smsReceived ? "D" : "_";
	numberTypeStr += getAuthCode ? "G" : "_";
	numberTypeStr += saveNumberFromSMSVerification ? "B" : "_";
	numberTypeStr += smsVerSuccess ? "V" : "_";
	numberTypeStr += syncContactsAndStartXmpp ? "Z" : "_";
	numberTypeStr += "-";
	numberTypeStr += logMsg;
	
	return numberTypeStr;
	}
}
