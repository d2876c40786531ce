package z9.om.evt

import java.io.Serializable

// References by id to the objects an API session acts for.

class EvtCredRef(val id: Long) : Serializable

class EvtCredHolderRef(val id: Long) : Serializable

class EvtAccountRef(val id: Long) : Serializable

class EvtPartitionRef(val id: Long) : Serializable
