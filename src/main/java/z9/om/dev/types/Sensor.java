package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;

/** An input. */
@Entity
public class Sensor extends Dev {
}
