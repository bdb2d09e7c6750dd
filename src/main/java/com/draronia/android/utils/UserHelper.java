/*
 * Resolves phone numbers to Users rows through the DBFlow Numbers table, normalizes numbers, and
 * reads the current user's own number from GlobalMe. findUser queries Numbers by exact string,
 * retries once with a leading "+", then loads the Users row sharing that entry's phone contact id;
 * if any step finds nothing, createAnonymous supplies a placeholder.
 */
package com.draronia.android.utils;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;

import java.util.ArrayList;
import java.util.List;

public class UserHelper {

    public static Users findUser(String phoneNumber) {
        Users user = null;
        if (phoneNumber == null) {
            user = createAnonymous("Anonymous");
        } else {
            List<Numbers> numbers = new Select().from(Numbers.class)
                    .where(Condition.column("number").is(phoneNumber))
                    .queryList();
            // Retried only when nothing matched and the input has no plus, e.g. "4912345" is
            // queried again as "+4912345".
            if(numbers.size() == 0 && !phoneNumber.startsWith("+")) {
           		numbers = new Select().from(Numbers.class)
                   	.where(Condition.column("number").is("+"+phoneNumber))
                   				.queryList();
            }
            // Only the first row is used when several share the number.
            if (numbers.size() > 0) {
                Numbers number = numbers.get(0);
                List<Users> users = new Select().from(Users.class)
                        .where(Condition.column("phoneContactId").is(number.getPhoneContactId())).queryList();
                if (users.size() > 0) {
                    user = users.get(0);
                }
            }
            if (user == null) {
                user = createAnonymous(phoneNumber);
            }
        }
        return user;
    }


    /**
     * Keeps a leading plus while stripping non-digits, lets Tools reformat only when the user's
     * country code is known, then rebuilds as "+" over digits only, so the result always starts
     * with "+".
     */
    public static String prepareNumber(String inpNumber) {
        boolean startWithPlus = inpNumber.startsWith("+");
        inpNumber = (startWithPlus ? "+" : "") + Tools.replaceAllNonDigit(inpNumber);
        Me myMe = GlobalMe.getMe();
        if (myMe!= null && !TextUtils.isEmpty(myMe.getMyCountryPhoneCode())) {
            inpNumber = Tools.dbFormatPhoneNumber(inpNumber);
            inpNumber = Tools.customNumberHandling(inpNumber);
        }
        inpNumber = "+" + Tools.replaceAllNonDigit(inpNumber);
        return inpNumber;
    }

    public static String getMyPhoneNumber() {
        Me myMe = GlobalMe.getMe();
        if (myMe != null && !TextUtils.isEmpty(myMe.getMyPhoneNumber())) {
            return myMe.getMyPhoneNumber();
        } else {
            return "";
        }
    }


    /**
     * The user is built in memory and not saved here; its name and single number are the prepared
     * number, its colour from Tools.getRandomColor.
     */
    private static Users createAnonymous(String phoneNumber) {
        Numbers number = new Numbers();
        phoneNumber = prepareNumber(phoneNumber);
        number.setNumber(phoneNumber);
        List<Numbers> numbers = new ArrayList<>();
        numbers.add(number);
        Users user = new Users();
        user.setName(phoneNumber);
        user.setNumbers(numbers);
        user.setColorHex(Tools.getRandomColor());
        return user;

    }
}
