/*
 * Holds a user's profile as strings with defaults for nickname, gender and birthday. Gender is
 * stored as display text and converted from and to the single-letter codes U, M and F. The status
 * checks compare fixed code strings, getBirthday parses the "year-month-day" text into a Date, and
 * setAddress derives the user name from the address.
 */
import java.util.Calendar;
import java.util.Date;

public class UserProfile {
    public String userName;
    public String address;
    public String nickname="游客";
    public String realName;
    private String gender="保密";
    public String signature;
    public String remark;
    public String city;
    public String email;
    public String birthday="1983-1-1";
    public String onlineState;
    public String accountType;
    
    /**
     * null and "U" both become "保密", and any unrecognised code is stored unchanged.
     */
    public final void setGender(String code){
        if(code==null){
            gender= "保密";
            return;
        }
        if(code.equals("U")){
            gender= "保密";
        }else if(code.equals("M")){
            gender= "男";
        }else if(code.equals("F")){
            gender= "女";
        }else {
            gender=code;
        }
    }
    
    /**
     * With asCode true, the text maps back to U, M or F, and any other stored text also gives "U";
     * with false, the stored text is returned.
     */
    public final String getGenderCode(boolean asCode){
        if(asCode){
            if(gender.equals("保密")) return "U";
            else if(gender.equals("男")) return "M";
            else if(gender.equals("女")) return "F";
            return "U";
        }
        return gender;
    }
    
    /**
     * Only the exact code "300" counts as online; a null state counts as offline.
     */
    public final boolean isOnline() {
        if(this.onlineState!=null)
            return onlineState.equals("300");
        return false;
    }

    public final boolean isAway() {
        if(this.accountType!=null)
            return accountType.equals("400");
        return false;
    }

    public final boolean isPremium() {
        if(this.accountType!=null)
            return (accountType.equals("600") || accountType.equals("500"));
        return false;
    }
    /**
     * 获取用户生日的Date类型
     * @return Date类型的出生日期
     */
    public final Date getBirthday(){
        // The text needs two '-' separators and numeric parts, or substring or parseInt throws;
        // spaces around parts are trimmed. "1983-1-1" gives year 1983, month index 0 and day 1.
        // The time of day comes from the current instant, because only those three fields are set.
        int sep1=birthday.indexOf('-');
        int sep2;
        int year;
        int month;
        int day;
        Calendar calendar;
        sep2= birthday.indexOf('-', sep1+1);
        year=Integer.parseInt(birthday.substring(0, sep1).trim());
        month=Integer.parseInt(birthday.substring(sep1+1,sep2).trim());
        day=Integer.parseInt(birthday.substring(sep2+1,birthday.length()).trim());
        calendar=Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }

    public final void setAddress(String value) {
        address=value;
        // The value must contain '@', or substring throws; "user1@host" gives the user name
        // "user1".
        userName=address.substring(0,address.indexOf('@'));
    }
    public static int count=0;

}
