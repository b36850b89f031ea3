// Stand-in for the Groundworks terrain API: what an excavation removed.
package com.brileria.groundworks.api.excavation;

import com.brileria.groundworks.api.material.GranularMaterial;

public record ExcavationResult(boolean success, GranularMaterial material, int unitsRemoved) {}
