package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * This node's identity: its uuid (null until the node is registered), id and product key.
 */
public class NodeConfig {

	private String nodeUuid;
	private String nodeId;
	private String productKey;

	@XmlAttribute
	public String getNodeUuid() {
		return nodeUuid;
	}

	public void setNodeUuid(String nodeUuid) {
		this.nodeUuid = nodeUuid;
	}

	@XmlAttribute
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@XmlAttribute
	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}
}
