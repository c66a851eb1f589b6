/*
 * Fixed set of code constants; each carries a name string identical to its constant identifier, so
 * getName returns the same text as name().
 */
package com.zenronix.sql.parser;

public enum FeatureCode {
    SCFSCFTW("SCFSCFTW"),
    DFT("DFT"),
    IiT("IiT"),
    SCFSCFSCFTWGTWTO("SCFSCFSCFTWGTWTO"),
    SCFSCFSCFTWOTTW("SCFSCFSCFTWOTTW"),
    SCFSCFTWOTW("SCFSCFTWOTW"),
    SCFSCFTWOTWSCFTWO("SCFSCFTWOTWSCFTWO"),
    SCFSCFTWT("SCFSCFTWT"),
    SCFSCFTWTW("SCFSCFTWTW"),
    SCFSCFuSCFTWSCFTWTOTW("SCFSCFuSCFTWSCFTWTOTW"),
    SCFSdCFTWSCFTWTG("SCFSdCFTWSCFTWTG"),
    SCFT("SCFT"),
    SCFTJSCFTWSCFTWW("SCFTJSCFTWSCFTWW"),
    SCFTJW("SCFTJW"),
    SCFTO("SCFTO"),
    SCFTSCFTWW("SCFTSCFTWW"),
    SCFTW("SCFTW"),
    SCFTWGh("SCFTWGh"),
    SCFTWO("SCFTWO"),
    SCFTWSCFTW("SCFTWSCFTW"),
    SCFuSCFTWSCFTWT("SCFuSCFTWSCFTWT"),
    SdCFTSCFTWW("SdCFTSCFTWW"),
    SdCFTW("SdCFTW"),
    UTsC("UTsC");

    /**
     * Only the constructor assigns it.
     */
    private String name;

    FeatureCode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
