// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.util.system.bean;

/**
 * A container as a host's TaskInfoService.dockerContainer hands it over. The code only passes it
 * on and reads none of its members.
 */
public class DockerPs {
}
