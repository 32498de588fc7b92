/*
 * Extends the generic entity service so that each full indicator path also carries its resolved
 * views. getFull builds the entity through the parent class, then passes the profile and entity to
 * the resolver and stores the list it returns. The resolver returns null when the current request
 * did not ask for resolution or the path has no URL, so the results stay null in those cases.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.dao.EntityRepository;
import eu.bratavex.uoamonitorservice.generics.IndicatorPathGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndicatorPathService<Profile extends ProfileGeneric<String>, Entity extends IndicatorPathGeneric, EntityFull extends IndicatorPathGeneric, Parent extends eu.bratavex.uoamonitorservice.common.Void>
	extends EntityService<Profile, Entity, EntityFull, Parent> {

	private static final Logger log = LogManager.getLogger(IndicatorPathService.class);

	private final IndicatorPathResolverService resolverService;

	public IndicatorPathService(AuthorizationService authorizationService, EntityRepository<?, ?, ?> repository, Class<?> profileClass, Class<?> entityClass, Class<?> entityFullClass, Class<?> parentClass, IndicatorPathResolverService resolverService) {
		super(authorizationService, repository, profileClass, entityClass, entityFullClass, parentClass);
		this.resolverService = resolverService;
	}

	@Override
	protected EntityFull getFull(Profile profile, Entity entity) {
		EntityFull full = super.getFull(profile, entity);
		if (full != null) {
			// Any resolution failure is logged and swallowed, so one badly configured path still
			// returns its full entity instead of failing the whole request.
			try {
				full.setResolvedResults(resolverService.resolve(profile, entity));
			} catch (Exception e) {
				log.warn("Failed to resolve result for indicatorPath {}: {}", entity.getId(), e.getMessage());
			}
		}
		return full;
	}
}
