package org.prirerel.mapyourtown;

/**
 * Order runs from coarse to fine.
 */
enum AddressLevel {
    City,    // Select city level search
    Street,  // Select street level search
    House    // Select house level search
}
