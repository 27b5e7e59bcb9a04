/*
 * Holds the stored code of the stepped component quantity type, which is read through getValue.
 */
package kd.mmc.fmm.common.enums;

/**
 * @program: mmc.fmm
 * @description: 制造BOM组件用量类型
 **/
public enum MFTBOMEntryQtyTypeEnum {
    /** 阶梯 */
    STEP("C");

    private final String value;

    MFTBOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
