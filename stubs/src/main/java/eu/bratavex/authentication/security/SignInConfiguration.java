/*
 * Stand-in for the sign-in service, which is not rebuilt (see README): HTTP Basic against the users
 * listed under authentication.users. A user who signs in becomes an OidcUser (subject = user name,
 * entitlements as a claim) whose authorities come from the authorities mapper bean of the context,
 * or from the base mapper when there is none.
 */
package eu.bratavex.authentication.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableMethodSecurity
@EnableConfigurationProperties(SignInConfiguration.SignInProperties.class)
public class SignInConfiguration {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http.csrf(AbstractHttpConfigurer::disable)
                .authorizeHttpRequests(requests -> requests.anyRequest().permitAll())
                .httpBasic(Customizer.withDefaults())
                .build();
    }

    @Bean
    public AuthenticationProvider signInProvider(SignInProperties properties, ObjectProvider<OpenAIREAuthoritiesMapper> mappers) {
        OpenAIREAuthoritiesMapper mapper = mappers.getIfAvailable(OpenAIREAuthoritiesMapper::new);
        return new AuthenticationProvider() {
            @Override
            public Authentication authenticate(Authentication authentication) {
                SignInProperties.User user = properties.getUsers().get(authentication.getName());
                if (user == null || user.getPassword() == null || !user.getPassword().equals(authentication.getCredentials())) {
                    throw new BadCredentialsException("Bad credentials");
                }
                OidcIdToken token = OidcIdToken.withTokenValue(authentication.getName())
                        .subject(authentication.getName())
                        .claim(OpenAIREAuthoritiesMapper.ENTITLEMENT_CLAIM, user.getEntitlements())
                        .build();
                List<GrantedAuthority> authorities = new ArrayList<>(mapper.mapAuthorities(new DefaultOidcUser(List.of(), token)));
                return UsernamePasswordAuthenticationToken.authenticated(new DefaultOidcUser(authorities, token), null, authorities);
            }

            @Override
            public boolean supports(Class<?> authentication) {
                return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
            }
        };
    }

    @ConfigurationProperties("authentication")
    public static class SignInProperties {

        private Map<String, User> users = new LinkedHashMap<>();

        public Map<String, User> getUsers() {
            return users;
        }

        public void setUsers(Map<String, User> users) {
            this.users = users;
        }

        public static class User {

            private String password;
            private List<String> entitlements = new ArrayList<>();

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }

            public List<String> getEntitlements() {
                return entitlements;
            }

            public void setEntitlements(List<String> entitlements) {
                this.entitlements = entitlements;
            }
        }
    }
}
