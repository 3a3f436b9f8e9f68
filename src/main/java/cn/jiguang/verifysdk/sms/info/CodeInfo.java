/*
 * Mutable result holder for a single code request. SmsCodeAction sets phone, type and uid before
 * sending, then either code 2000 with the uuid or an error code with desc. Afterwards it reads
 * them to pick the callback and the cooldown key to clear.
 */
package cn.jiguang.verifysdk.sms.info;

public class CodeInfo {

    private String phone;
    private String uuid;
    private String content;
    private String desc;
    /**
     * Stays 0 until set. The request flow treats only 2000 as success.
     */
    private int code;
    private int type;
    private long uid;

    public long getUid(){
        return uid;
    }

    public void setUid(long uid){
        this.uid = uid;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Lists every field and appears in trace logs and in the result report.
     */
    @Override
    public String
    toString() {
        return "CodeInfo{" +
                "phone='" + phone + '\'' +
                ", uuid='" + uuid + '\'' +
                ", content='" + content + '\'' +
                ", desc='" + desc + '\'' +
                ", code=" + code +
                ", type=" + type +
                ", uid=" + uid +
                '}';
    }
}
