package kd.mmc.fmm.common.enums;

/**
 * @program: mmc.fmm
 * @description: 物料属性
 **/
public enum MaterialAttrEnum {
    /** 外购 */
    PURCHASEDPART("1"),
    /** 自制 */
    FABRICATEDPART("2"),
    /** 虚拟 */
    PHANTOMPART("3"),
    /** 委外 */
    EXTERNALPROCESSINPART("4");

    /**
     * Stored codes "1" to "4"; compare against getValue(), not the constant name.
     */
    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
