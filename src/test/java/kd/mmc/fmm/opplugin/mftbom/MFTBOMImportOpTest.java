/*
 * Imports manufacturing BOMs from spreadsheet files through the import operation. It checks how
 * imported numbers resolve to production info, warehouses, versions and units seeded in "data". It
 * also checks which option and storage fields are cleared when they don't fit a row.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class MFTBOMImportOpTest {

    /**
     * mftbom.xlsx: BOM1 (type T1, org O1, product P1, version V2) with rows
     * C1 (jump false, supply O1, W1/L1, version V2, opt off, preferopt on, qtyopt on, 1..2) and
     * C2 (jump true, supply O1, W2/L1, opt on, preferopt on, qtyopt off, 1..2) and a feature row of type FT1.
     */
    @Test
    void importFillsProductionInfoAndClearsWhatDoesNotFit() {
        // Product P1 has three infos: 10 in org 100 (O1) but status A, 11 audited in org 101, and
        // 12 audited in org 100. Warehouse W1 is set up only for org 100, and W2 only for org 101.
        JSONObject out = Cases.run("""
            {"data":{
                "bos_org":[{"id":100,"number":"O1"},{"id":101,"number":"O2"}],
                "bd_measureunits":[{"id":5},{"id":6},{"id":7}],
                "bd_material":[{"id":1,"number":"P1","baseunit":5},{"id":2,"number":"C1","baseunit":6},{"id":3,"number":"C2"}],
                "bd_materialmftinfo":[{"id":10,"masterid":1,"createorg":100,"status":"A","enable":"1"},
                    {"id":11,"masterid":1,"createorg":101,"status":"C","enable":"1"},
                    {"id":12,"masterid":1,"createorg":100,"status":"C","enable":"1"},
                    {"id":13,"masterid":2,"createorg":100,"status":"C","enable":"1","materialattr":"3"},
                    {"id":14,"masterid":3,"createorg":100,"status":"C","enable":"1","materialattr":"1"}],
                "pdm_bomtype":[{"id":20,"number":"T1","purpose":"A"}],
                "mpdm_featuretype":[{"id":30,"number":"FT1","basicunit":7}],
                "bd_bomversion_new":[{"id":60,"number":"V2","material":2,"status":"C","enable":"1"}],
                "bd_location":[{"id":70,"name":"L1"}],
                "bd_warehouse":[{"id":80,"name":"W1","isopenlocation":true,"status":"C","enable":"1","entryentity":[{"location":70}]},
                    {"id":81,"name":"W2","isopenlocation":true,"status":"C","enable":"1","entryentity":[{"location":70}]}],
                "im_warehousesetup":[{"id":90,"org":100,"warehouse":80,"initstatus":"B","startstatus":"B"},
                    {"id":91,"org":101,"warehouse":81,"initstatus":"B","startstatus":"B"}]},
              "entity":"pdm_mftbom","import":"kd.mmc.fmm.opplugin.mftbom.MFTBOMImportOp",
              "files":["mftbom.xlsx"],"show":["pdm_mftbom"]}
            """);

        JSONArray boms = Cases.show(out, "pdm_mftbom");
        assertEquals(1, boms.size());
        JSONObject bom = boms.getJSONObject(0);
        // Info 12 is the one that is both in O1 and audited.
        assertEquals(12, bom.getLongValue("material"));
        // The unit comes from P1's base unit 5.
        assertEquals(5, bom.getLongValue("qtybaseunit"));
        // The file names version V2, but bd_bomversion_new record 60 belongs to material 2 (C1),
        // not the product, and the header version ends up empty.
        assertNull(bom.get("version"));

        JSONObject phantom = bom.getJSONArray("entry").getJSONObject(0);
        assertEquals(13, phantom.getLongValue("entrymaterial"));
        assertEquals("3", phantom.getString("entrymaterialattr"));
        // The file gives jump false for C1, yet the row comes back as a jump level; its info 13
        // has materialattr "3".
        assertTrue(phantom.getBooleanValue("entryisjumplevel"));
        // W1 and location L1 resolve to 80 and 70 because W1 is set up in org 100, the BOM's org.
        assertEquals(80, phantom.getLongValue("entrywarehouse"));
        assertEquals(70, phantom.getLongValue("entrylocation"));
        assertEquals(60, phantom.getLongValue("entryversion"));
        // With opt off in the file, preferopt is cleared; qtyopt is on, so the 1..2 range stays.
        assertFalse(phantom.getBooleanValue("preferopt"));
        assertEquals(1, phantom.getIntValue("minqtyopt"));
        assertEquals(2, phantom.getIntValue("maxqtyopt"));

        JSONObject purchased = bom.getJSONArray("entry").getJSONObject(1);
        assertEquals(14, purchased.getLongValue("entrymaterial"));
        assertEquals("1", purchased.getString("entrymaterialattr"));
        // C2's info 14 has materialattr "1", and its jump flag comes back false although the file
        // sets it true.
        assertFalse(purchased.getBooleanValue("entryisjumplevel"));
        // W2 is set up only for org 101, so its warehouse and location are dropped.
        assertNull(purchased.get("entrywarehouse"));
        assertNull(purchased.get("entrylocation"));
        assertTrue(purchased.getBooleanValue("preferopt"));
        // qtyopt is off for C2, so the range 1..2 from the file reads back as 0 and 0.
        assertEquals(0, purchased.getIntValue("minqtyopt"));
        assertEquals(0, purchased.getIntValue("maxqtyopt"));

        JSONObject feature = bom.getJSONArray("entry").getJSONObject(2);
        assertEquals(30, feature.getLongValue("featuretype"));
        // The feature row takes unit 7, the basicunit of feature type FT1, and has no material.
        assertEquals(7, feature.getLongValue("entryunit"));
        assertNull(feature.get("entrymaterial"));
    }

    /** mftbom-noorg.xlsx: BOM2 (type T1, product P1) without a creating org, component C1 and co-product C2. */
    @Test
    void aBomWithoutCreatingOrgIsImportedWithoutProductionInfo() {
        // The only info seeded is C1's in org 100, and the BOM in this file names no creating org.
        JSONObject out = Cases.run("""
            {"data":{
                "bd_material":[{"id":1,"number":"P1"},{"id":2,"number":"C1"},{"id":3,"number":"C2"}],
                "bd_materialmftinfo":[{"id":12,"masterid":2,"createorg":100,"status":"C","enable":"1"}],
                "pdm_bomtype":[{"id":20,"number":"T1","purpose":"A"}]},
              "entity":"pdm_mftbom","import":"kd.mmc.fmm.opplugin.mftbom.MFTBOMImportOp",
              "files":["mftbom-noorg.xlsx"],"show":["pdm_mftbom"]}
            """);

        JSONObject bom = Cases.show(out, "pdm_mftbom").getJSONObject(0);
        // The master id of C1 is filled, but with no org no production info is set on the
        // component or the co-product.
        assertEquals(2, bom.getJSONArray("entry").getJSONObject(0).getLongValue("entrymaterialid"));
        assertNull(bom.getJSONArray("entry").getJSONObject(0).get("entrymaterial"));
        assertNull(bom.getJSONArray("copentry").getJSONObject(0).get("copentrymaterial"));
    }
}
