/*
 * Holds five strings describing one contract entry, set once in the constructor and readable only
 * through getters, so an instance never changes after it is built.
 */
package com.ralnotor.signature;

public class contrat_item {
    private String numcontrat;
    private String periode;
    private String raisonc;
    private String datesign;
    private String qualif;

    /**
     * Arguments are taken in the same order as the getters: numcontrat, periode, raisonc,
     * datesign, qualif.
     */
    public contrat_item(String numcontrat, String periode, String raisonc, String datesign, String qualif) {
        this.numcontrat = numcontrat;
        this.periode = periode;
        this.raisonc = raisonc;
        this.datesign = datesign;
        this.qualif = qualif;
    }

    public String getNumcontrat() {
        return numcontrat;
    }

    public String getPeriode() {
        return periode;
    }

    public String getRaisonc() {
        return raisonc;
    }

    public String getDatesign() {
        return datesign;
    }

    public String getQualif() {
        return qualif;
    }
}
