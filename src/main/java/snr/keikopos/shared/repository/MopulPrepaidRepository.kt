package snr.keikopos.shared.repository

/** PPOB (Mopul/IAK) prepaid products; the screens pass it on, no member is called yet. */
class MopulPrepaidRepository
