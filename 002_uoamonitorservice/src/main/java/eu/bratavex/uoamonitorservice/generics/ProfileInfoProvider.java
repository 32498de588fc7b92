/*
 * Contract that takes a list of profiles and returns a list of profiles.
 */
package eu.bratavex.uoamonitorservice.generics;

import java.util.List;

public interface ProfileInfoProvider {
	List<? extends ProfileGeneric<?>> provide(List<? extends ProfileGeneric<?>> profiles);
}
