package com.telvovel.ezftp.core

/** The transport a profile connects over. The FTP opt-in lives on [SavedProfile], not here. */
enum class Protocol {
    /**
     * Profiles store the constant name, so renaming one breaks loading existing profiles.
     */
    FTP,
    FTPS_EXPLICIT,
    SFTP,
}
